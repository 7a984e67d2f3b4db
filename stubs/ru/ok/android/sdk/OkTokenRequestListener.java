// Stand-in for the Odnoklassniki Android SDK (a sign-in service; not rebuilt, no network).
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
	void onSuccess(String accessToken);

	void onCancel();

	void onError();
}
