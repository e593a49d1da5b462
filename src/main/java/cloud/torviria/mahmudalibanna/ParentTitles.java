package cloud.torviria.mahmudalibanna;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the episode screen's parent screens, listed in R.array.activity_000_classes.
 */
final class ParentTitles {

    private ParentTitles() {
    }

    /**
     * @return the label of the parent at index, or "" when there is none.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) return "";
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getActivityInfo(new ComponentName(context,
                    context.getPackageName() + "." + classes[index]), 0).loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
