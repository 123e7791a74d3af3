/*
 * Looks up application resources and manifest metadata by name at runtime, in the app's own
 * package. Most lookups go through Resources.getIdentifier and never throw: a null resources
 * object or any exception gives -1. A name that is not found gives getIdentifier's 0 instead, so
 * callers must treat both 0 and -1 as missing. Styleable arrays are read from the generated R
 * class by reflection. Some helpers turn resource names built from numeric codes into display
 * strings.
 */
package com.meltafen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;

public class Res {

    /**
     * Returns the manifest meta-data value for key as a string, or "" when the context, package
     * manager, application info or value is null. A missing metaData bundle or package throws
     * inside the first try, which is swallowed; value is still "", so the method returns "".
     */
    public static String getMetaData(Context context, String key) {
        if (context == null)
            return "";
        Object value = "";
        try {
            PackageManager manager = context.getPackageManager();
            if (manager == null)
                return "";
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info == null)
                return "";
            value = info.metaData.get(key);
            if (value == null)
                return "";
        } catch (Exception e) {
        }
        try
        {
            return value.toString();
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * A null context throws NullPointerException inside the try and yields -1. The same pattern
     * holds for every typed lookup below.
     */
    public static int layout(Context context, String layoutName)
    {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(layoutName, "layout", context.getPackageName());
        } catch(Exception e) {
        }
        return -1;
    }

    public static int Id(Context context, String Name)
    {
        try
        {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(Name, "id", context.getPackageName());
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * If the name is unknown, string() returns 0, and context.getString(0) throws
     * Resources.NotFoundException. That exception is caught here, so any missing string ends as
     * "".
     */
    public static String getString(Context context, String Name) {
        try {
            int resId = string(context, Name);
            if (resId == -1)
                return "";
            return context.getString(resId);
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Unlike the other lookups, this checks for a null context explicitly and logs lookup
     * failures.
     */
    public static int string(Context context, String name) {
        if (context == null)
            return -1;
        try
        {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(name, "string", context.getPackageName());
        } catch (Exception ex) {
            Log.e("Res", "=== SDK Log === name=" + name + "," + ex.getMessage());
        }
        return -1;
    }

    public static int drawable(Context context, String Name) {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(Name, "drawable", context.getPackageName());
        } catch (Exception ex) {
        }
        return -1;
    }

    public static int raw(Context context, String Name) {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(Name, "raw", context.getPackageName());
        } catch (Exception ex) {
        }
        return -1;
    }

    public static int color(Context context, String Name) {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(Name, "color", context.getPackageName());
        } catch (Exception ex) {
        }
        return -1;
    }
    public static int style(Context context, String Name) {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(Name, "style", context.getPackageName());
        } catch (Exception ex) {
        }
        return -1;
    }

    public static int anim(Context context, String Name) {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(Name, "anim", context.getPackageName());
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * This is the general form of the typed helpers; type is a resource type name such as "layout"
     * or "string".
     */
    public static int get(Context context, String name, String type) {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(name, type, context.getPackageName());
        } catch (Exception ex) {
        }
        return -1;
    }

    public static int attr(Context context, String name) {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return -1;
            return resources.getIdentifier(name, "attr", context.getPackageName());
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Styleable arrays are not resources that getIdentifier can find, so this reads the generated
     * field by reflection. The context must be non-null, because getPackageName is called outside
     * any try.
     */
    public static int[] styleable(Context context, String name) {
        return get(name, "styleable", context.getPackageName());
    }
    // Reads an int[] field from the app's R.<type> inner class via reflection
    private static int[] get(String name, String type, String packageName) {
        int[] result = null;
        try {
            // getClasses lists the public nested classes of R. For example, a name like
            // "com.example.R$styleable" splits on '$' into ["com.example.R", "styleable"], and the
            // second part is matched against type.
            Class[] classes = Class.forName(packageName + ".R").getClasses();
            Class typeClass = null;
            for (int i = 0; i < classes.length; i++) {
                String[] arr = classes[i].getName().split("\\$");
                if (arr.length >= 2) {
                    if (arr[1].equals(type)) {
                        typeClass = classes[i];
                        break;
                    }
                }
            }
            if (typeClass != null) {
                Field field = typeClass.getField(name);
                // The field is static, so the instance argument is null. A missing R class, type
                // class or field, or a field that is not an int[], is caught and leaves result
                // null.
                result = (int[]) field.get(null);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Maps regType codes 1, 1000, 1001, 1003 and 1007 to the string resources named "regtype" plus
     * the code. For example, 1003 reads "regtype1003". Any other code, or a failed lookup (which
     * is caught and printed), falls through to "unknown".
     */
    public static String regTypeText(Context context,int regType) {
        if (regType == 1) {
            try {
                return context.getString(Res.string(context, "regtype1"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (regType == 1001) {
            try {
                return context.getString(Res.string(context, "regtype1001"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (regType == 1000) {
            try {
                return context.getString(Res.string(context, "regtype1000"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (regType == 1003) {
            try {
                return context.getString(Res.string(context, "regtype1003"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (regType == 1007) {
            try {
                return context.getString(Res.string(context, "regtype1007"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "unknown";
    }
}
