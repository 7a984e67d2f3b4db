package com.belvatec.android.util;

import android.util.Log;

import com.belvatec.android.ProjectData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Utils {
	private static final String TAG = ProjectData.LOG_TAG;

	/**
	 * Sets each static int field of an R class of this library (R.id, R.string, ...) to the id that
	 * the app's own R, in package ProjectData.APP_ID, holds for the same type and name. Fields the
	 * app's R lacks keep their value.
	 */
	public static void RemapResourceIds(Class<?> r_class) {
		for (Field field : r_class.getFields()) {
			int mod = field.getModifiers();
			if (field.getType() != int.class || !Modifier.isStatic(mod) || Modifier.isFinal(mod))
				continue;
			int id = GetResourceIdByName(ProjectData.APP_ID, r_class.getSimpleName(), field.getName());
			if (id < 0)
				continue;
			try {
				field.setInt(null, id);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "RemapResourceIds: " + field.getName() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the value of <package>.R.<type>.<name>, or -1 where there is none.
	 */
	public static int GetResourceIdByName(String package_name, String type, String name) {
		try {
			return Class.forName(package_name + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}
}
