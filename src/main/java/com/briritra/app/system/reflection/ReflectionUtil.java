/*
 * Looks up resource ids and classes by name through reflection, printing the stack trace and
 * returning null whenever a lookup fails.
 */
package com.briritra.app.system.reflection;

import com.briritra.app.R;

/*
 * 反射工具类
 * 
 */

public class ReflectionUtil {
	public Object getRID(String name) {
		Object systemId = null;
		try {
			// Reads the static field of that name from the generated R.id class; the null argument
			// works because the field is static.
			systemId = R.id.class.getField(name).get(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return systemId;
	}

	public Object getRDra(String name) {
		Object dra = null;
		try {
			dra = R.drawable.class.getField(name).get(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dra;
	}

	public Object getRClass(String activityName) {
		Object activity = null;
		Class<?> c;
		try {
			c = Class.forName(activityName);
			activity = c.newInstance();
			System.out.println(activity.getClass());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return activity;
	}
}
