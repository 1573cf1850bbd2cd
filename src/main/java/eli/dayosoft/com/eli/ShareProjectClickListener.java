/*
 * Shares the current project. It saves the drawing to a new file under files/projects, wraps that
 * file in a FileProvider content URI and opens a send chooser. An IOException while resolving
 * paths or saving shows a not-saved toast instead.
 */
package eli.dayosoft.com.eli;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

class ShareProjectClickListener implements View.OnClickListener {
    final MainActivity activity;

    ShareProjectClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The options dialog is closed before any work, so it is gone even when saving fails.
        activity.dialog.dismiss();
        try {
            File projectsDir = new File (activity.getFilesDir().getCanonicalPath() + File.separator + "projects");
            if (!projectsDir.exists()) {
                // mkdirs also creates any missing parent directories.
                projectsDir.mkdirs();
            }
            // Names take the form name_millis.gffz; a drawing named sketch saved at 1000 ms
            // becomes sketch_1000.gffz, so each share gets a fresh file.
            String projectFileName = activity.drawing.getName() + "_" + System.currentTimeMillis() + ".gffz";
            String projectFileLocation = projectsDir.getCanonicalPath() + File.separator + projectFileName;
            File savedFile = activity.saveDrawing(projectFileLocation);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(activity, "eli.dayosoft.com.eli.fileprovider", savedFile);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.setType("application/gffy");
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.send_to)));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.file_not_saved, Toast.LENGTH_LONG).show();
        }
    }
}
