/*
 * Finds the first settings activity from a fixed list of vendor component names that resolves on
 * this device, and wraps it in a confirmation dialog whose OK button opens it.
 * getResolveableComponentName walks getComponentNames in list order and asks the PackageManager
 * about each entry. Both the dialog builder and isBatteryOptimizationAvailable depend on that one
 * lookup. When nothing resolves, no dialog is built and null is returned, so callers either check
 * availability first or handle null.
 */
package cm.medicine.reminder.supports;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import cm.medicine.reminder.R;

import java.util.ArrayList;
import java.util.List;

public class BatteryOptimizationUtil {

    /**
     * Same dialog with no callbacks, so the buttons only dismiss it or launch the activity; it is
     * still null when no listed activity resolves.
     */
    @Nullable
    public static AlertDialog getBatteryOptimizationDialog(final Context context) {
        return getBatteryOptimizationDialog(context, null, null);
    }

    @Nullable
    public static AlertDialog getBatteryOptimizationDialog(final Context context,
                                                           @Nullable final OnBatteryOptimizationAccepted positiveCallback,
                                                           @Nullable final OnBatteryOptimizationCanceled negativeCallback) {
        // The component is looked up once here and captured by the OK handler, so a later click
        // launches it without checking again whether it still resolves.
        final ComponentName componentName = getResolveableComponentName(context);
        if (null == componentName) return null;
        return new AlertDialog.Builder(context)
                .setTitle("Notification")
                .setMessage(R.string.first_message_dialog)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both callbacks are optional; with null the button only closes the
                        // dialog.
                        if (null != negativeCallback)
                            negativeCallback.onBatteryOptimizationCanceled();
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The accepted callback runs before startActivity, so anything it does
                        // happens before the settings screen is launched.
                        if (null != positiveCallback)
                            positiveCallback.onBatteryOptimizationAccepted();
                        Intent intent = new Intent();
                        // For this one package the entry activity also gets a data URI naming the
                        // page to open; every other match is launched by component alone.
                        if(componentName.getPackageName().equals("com.asus.mobilemanager")) {
                            intent.setComponent(componentName).setData(Uri.parse("mobilemanager://function/entry/AutoStart"));
                        }else{
                            intent.setComponent(componentName);
                        }

                        context.startActivity(intent);
                    }
                })
                .create();
    }

    public static boolean isBatteryOptimizationAvailable(Context context) {
        return getResolveableComponentName(context) != null;
    }

    @Nullable
    private static ComponentName getResolveableComponentName(Context context) {
        // List order is the priority, and the first component with an activity matching
        // MATCH_DEFAULT_ONLY wins. For example, if both com.coloros.safecenter entries resolve,
        // the StartupAppListActivity one, listed earlier, is returned.
        for (ComponentName component : getComponentNames()) {
            final Intent intent = new Intent();
            intent.setComponent(component);
            if (null != context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY))
                return component;
        }
        return null;
    }

    /**
     * A new list is built on every call, and the order of these adds sets the lookup order above.
     */
    private static List<ComponentName> getComponentNames() {
        final List<ComponentName> componentNames = new ArrayList<>();
        componentNames.add(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        componentNames.add(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        componentNames.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        componentNames.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        componentNames.add(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
        componentNames.add(new ComponentName("com.coloros.safecenter", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
        componentNames.add(new ComponentName("com.iqoo.secure", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
        componentNames.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
        componentNames.add(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        componentNames.add(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"));
        return componentNames;
    }

    public interface OnBatteryOptimizationAccepted {
        void onBatteryOptimizationAccepted();
    }

    public interface OnBatteryOptimizationCanceled {
        void onBatteryOptimizationCanceled();
    }
}
