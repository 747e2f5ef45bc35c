/*
 * Shows a settings screen with the stored server URL and a two-entry menu whose clicks either wipe
 * local data or export the database. onCreate builds MenuItem entries, hands them to
 * SettingMenuAdapter and registers the activity itself as click listener, and onItemClick routes
 * by the id stored in each item. Both actions run through executeTask with a PrimeSimpleTask: the
 * heavy work happens in executeTask and the screen follow-up in processAfterTask. The clear path
 * then relaunches the main screen in exit mode, and the export path opens a mail chooser with the
 * copied database attached.
 */
package com.alteren.osmobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.alteren.chat.communication.RetrofitInitializer;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;
import com.alteren.osmobile.util.ConfigPreferences;
import com.alteren.osmobile.util.PersistenceUtil;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Menu de Configuracoes
 */
public class SettingMenuActivity extends BaseActivityAlteRen implements AdapterView.OnItemClickListener {

    private ListView listViewMenu;

    /**
     * Ids carried by each MenuItem and matched in onItemClick; they must stay distinct, or one
     * action would shadow the other in the switch.
     */
    public static final int CLEAR_DATA = 1;
    public static final int EXPORT_DATA = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_menu_layout_activity);
        TextView textViewUrl = findViewById(R.id.edit_text_url);
        textViewUrl.setText(getAuthentication().getUrl());

        listViewMenu = findViewById(R.id.list_view_setting_menu);
        // Must run after listViewMenu is assigned, since fillListView sets its adapter and click
        // listener.
        fillListView();


        final Toolbar toolbar = findViewById(R.id.tool_bar);
        Utils.prepareActionBar(toolbar, this, getResources().getString(R.string.config_title));
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and closes the screen; any other
        // item returns false so default handling continues.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    private Authentication getAuthentication(){
        return RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
    }

    private void fillListView() {
        List<MenuItem> menuItems = createMenuItems();

        SettingMenuAdapter workMenuAdapter = new SettingMenuAdapter(this, menuItems);
        listViewMenu.setAdapter(workMenuAdapter);
        listViewMenu.setOnItemClickListener(this);
    }

    /**
     * List order is display order: clear first, export second.
     */
    private List<MenuItem> createMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        menuItems.add(createMenuItem(CLEAR_DATA, R.drawable.ic_delete_black_48dp, R.string.config_clean_base_exit));
        menuItems.add(createMenuItem(EXPORT_DATA, R.drawable.ic_file_download_black_48dp, R.string.export_data));


        return menuItems;
    }

    private MenuItem createMenuItem(int idButton, int imageButton, int textStringButton) {
        // The label is resolved to a string here, so the adapter receives text while the icon
        // stays a resource id.
        return new MenuItem(idButton, imageButton, getString(textStringButton));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch uses the id stored in the item, not the position, so reordering createMenuItems
        // does not change which action runs.
        MenuItem menuItem = (MenuItem) parent.getItemAtPosition(position);
        switch (menuItem.getId()) {
            case CLEAR_DATA:
                showMessageDoYouWantClearDataAndStopServices();
                break;
            case EXPORT_DATA:
                exportDataBase();
                break;
            default:
                break;
        }
    }

    private void showMessageDoYouWantClearDataAndStopServices() {
        // Nothing is deleted until the user confirms; only the positive button is handled, so
        // cancelling just closes the dialog.
        DialogBuilder.createDialogDecision(this, R.string.exit_app_title
                , R.string.are_you_sure_clear_data, new DialogBuilder.ButtonCallback() {
            @Override
            protected void onPositive(DialogInterface dialog) {
                dialog.dismiss();
                cleanDataBaseAndGoOut();
            }
        });
    }

    private void cleanDataBaseAndGoOut(){
        executeTask(new PrimeSimpleTask() {
            @Override
            public PrimeTaskResult executeTask() {
                // These steps run inside executeTask, so the table wipe, dropping the
                // METADATA_SYNC_LAST_UPDATE preference by saving null, and the Retrofit cache
                // clear all finish before processAfterTask runs.
                PersistenceUtil.clearTables();
                ConfigPreferences.saveConfig(SettingMenuActivity.this, "METADATA_SYNC_LAST_UPDATE", null);
                clearCacheDir();
                return new PrimeTaskResult();
            }

            @Override
            public void processAfterTask(PrimeTaskResult taskResult) {
                // Only reached after executeTask returns, so the main screen is restarted with the
                // data already gone.
                stopServicesAndExitApp();
            }

            @Override
            public void processAfterFailTask(PrimeAndroidAppException appException) {

            }

        });
    }

    private void clearCacheDir(){
        RetrofitInitializer.INSTANCE.clearCache();
    }

    private void stopServicesAndExitApp() {
        Intent intent;
        Bundle bundle = new Bundle();
        // Extras for MainMenuBottomNavigation: an empty logout message, forced server
        // authentication and the exit request, under the keys as named.
        bundle.putString("PARAM_MESSAGE_LOGOUT", "");
        bundle.putBoolean("PARAM_FORCE_SERVER_AUTHENTICATION", true);
        bundle.putBoolean("PARAM_GOTO_EXIT", true);
        intent = new Intent(this, MainMenuBottomNavigation.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainMenuBottomNavigation so
        // it comes to the top with these extras; finish then closes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void exportDataBase(){
        executeTask(new ExportDatabaseSimpleTask());
    }

    private class ExportDatabaseSimpleTask implements PrimeSimpleTask {

        /**
         * Bundle key that carries the exported file's URI from executeTask's result to
         * processAfterTask.
         */
        private static final String DATABASE_EXPORTED_PATH = "DATABASE_EXPORTED_PATH";
        private static final String EMAIL_SUPPORT = "support@mail.example";

        @Override
        public PrimeTaskResult executeTask() throws PrimeAndroidAppException {
            // getDatabasePath only builds the path of the primebuilder database file; it does not
            // open the database. The copy goes into the app-specific Documents folder.
            File dbFile = getDatabasePath("primebuilder");
            File exportDir = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            Date date = new Date();
            // Appending the epoch milliseconds gives each export its own name, e.g.
            // primebuilder_1234567 at 1234567 ms, so earlier exports are kept unless two run in
            // the same millisecond.
            String fileName = dbFile.getName() + "_" + date.getTime();

            File file = new File(exportDir, fileName);

            try {
                // createNewFile only creates the file when absent; the FileOutputStream in
                // copyFile writes from the start of the file either way.
                if (!file.exists() || !file.isFile()) {
                    file.createNewFile();
                }

                copyFile(dbFile, file);
            }catch (IOException e) {
                e.printStackTrace();
                // Any copy failure becomes a PrimeAndroidAppException holding a message resource,
                // which processAfterFailTask shows as a toast.
                throw new PrimeAndroidAppException(R.string.fail_to_export_data);
            }

            return createPrimeTaskResult(file);
        }

        @Override
        public void processAfterTask(PrimeTaskResult taskResult) {
            // The content URI travels through the bundle as a string and is parsed back here.
            Uri path = Uri.parse(taskResult.getBundle().getString(DATABASE_EXPORTED_PATH));
            sendDatabaseByMail(path);
            showMessageToastLong(R.string.export_well_succeed);

            // finish runs right after the chooser is started, so the chooser stays open while this
            // settings screen closes.
            finish();
        }

        private PrimeTaskResult createPrimeTaskResult(File file){

            Bundle bundle = new Bundle();
            // FileProvider yields a content URI that other apps can be granted, instead of a raw
            // path. The authority is the package name plus .provider and must match a declared
            // provider, and the file must lie in one of its configured paths, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(SettingMenuActivity.this, getApplicationContext().getPackageName() + ".provider",
                    file);
            bundle.putString(DATABASE_EXPORTED_PATH, String.valueOf(uri));
            PrimeTaskResult primeTaskResult = new PrimeTaskResult();
            primeTaskResult.setBundle(bundle);

            return primeTaskResult;
        }

        private void sendDatabaseByMail(Uri path){
            Intent intent = new Intent(Intent.ACTION_SEND);

            // Definindo mensagem
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.android_export_database));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { EMAIL_SUPPORT });

            Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
            // The mail body is the database_information text followed by the Authentication's
            // toString output.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.database_information) + authentication.toString());

            // The MIME type comes from the content resolver for the provider URI; the same URI
            // goes in EXTRA_STREAM so mail apps attach it, and the grant flags let the chosen app
            // open it.
            intent.setDataAndType(path, getContentResolver().getType(path));
            intent.putExtra(Intent.EXTRA_STREAM, path);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.select_email_application)));
        }

        @Override
        public void processAfterFailTask(PrimeAndroidAppException exception) {
            // Shows the message resource stored in the exception, e.g. fail_to_export_data after a
            // failed copy.
            showMessageToastLong(exception.getMessageFromResource());
        }

        void copyFile(File src, File dst) throws IOException {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // len bytes actually read, so a last partial chunk is not padded with stale buffer
                // bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // Closing in finally releases both streams even when reading or writing throws;
                // the IOException still reaches executeTask.
                closeStreaming(in, out);
            }
        }

        private void closeStreaming(InputStream inputStream, OutputStream outputStream){
            try {
                // The null checks cover a failure while opening either stream, when one or both
                // are still null.
                if (inputStream != null)
                    inputStream.close();

                if (outputStream != null)
                    outputStream.close();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
