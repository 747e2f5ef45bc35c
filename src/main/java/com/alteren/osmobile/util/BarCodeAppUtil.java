package com.alteren.osmobile.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alteren.osmobile.R;
import com.alteren.osmobile.ui.components.DialogBuilder;

/**
 * Class utilizada para disponibilizar metodos para instalar o Aplicativo de Leitura de BarCode.
 */

public class BarCodeAppUtil {

    public static final String BAR_CODE_APP_URI = "com.google.zxing.client.android.SCAN";

    private static final String URL_DOWNLOAD_APK_BAR_CODE_SCANNER = "https://downloads.example/versions/softwares/BarCode.apk";

    /**
     * Apresentar mensagem informado que o aplicativo para fazer leitura do BarCode nao esta instalado.
     */
    public static void showMessageInstallBarcodeApp(final Context context){
        DialogBuilder.createDialogDecision(context, R.string.app_name, R.string.error_missing_bar_code_apk,
                new DialogBuilder.ButtonCallback(){
                    @Override
                    protected void onPositive(DialogInterface dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();
                        installAppBarCodeReader(context);
                    }

                    @Override
                    protected void onNegative(DialogInterface dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Abre o link para iniciar download do APK do leitor de BarCode.
     */
    private static void installAppBarCodeReader(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_DOWNLOAD_APK_BAR_CODE_SCANNER)));
    }
}
