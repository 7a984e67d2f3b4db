/*
 * Lists the store backends, with one backend instance per constant, created when the enum loads.
 */
package com.belvatec.android.platforms;

public enum KnownBackend
{
	GOOGLEPLAY(new GooglePlay()), AMAZONAPPSTORE(new AmazonAppstore());
	KnownBackend(AbstractBackend backend)
	{
		this.backend = backend;
	}

	public AbstractBackend backend;
}
