// Stand-in for ChessEngineResolver of the chess engine support library (com.kalab.chess.enginesupport, not served
// here): it lists the engines that installed apps offer. An app offers one by an activity with the intent action
// intent.chess.provider.ENGINE and a meta-data chess.provider.engine.file naming the executable in its native
// library folder; the engine's name is the activity's label.
package com.kalab.chess.enginesupport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChessEngineResolver {
    private final Context context;

    public ChessEngineResolver(Context context) {
        this.context = context;
    }

    public List<ChessEngine> resolveEngines() {
        PackageManager pm = context.getPackageManager();
        List<ChessEngine> engines = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent("intent.chess.provider.ENGINE"), PackageManager.GET_META_DATA)) {
            ActivityInfo activity = info.activityInfo;
            String file = activity.metaData == null ? null : activity.metaData.getString("chess.provider.engine.file");
            if (file != null) {
                engines.add(new ChessEngine(info.loadLabel(pm).toString(),
                        activity.applicationInfo.nativeLibraryDir + File.separator + file));
            }
        }
        return engines;
    }
}
