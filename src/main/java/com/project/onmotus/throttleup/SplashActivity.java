package com.project.onmotus.throttleup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    Runnable mRunnable;
    Handler mHandler;

    private static final String TAG = "MainBluetoothActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Verifica se está no modo escuro ou claro e aplica o tema correspondente
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only an explicit light-mode flag picks the light theme. An undefined night mode falls to
        // the dark theme. setTheme must run before setContentView.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            // Modo claro
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        } else {
            // Modo escuro
            setTheme(R.style.Theme_AppCompat_Dark_NoActionBar_FullScreen);
        }

        setContentView(R.layout.activity_splash);

        // With no arguments, Handler binds to the current thread's Looper, so the callback runs on
        // the UI thread.
        mHandler = new Handler();

        // Configurar o Runnable para mostrar a MainActivity após o delay
        mRunnable = this::mostrarMainActivity;

        // Agendar o runnable para ser executado após o delay de 500ms
        mHandler.postDelayed(mRunnable, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Runs once after the 500 ms delay. finish() takes the splash off the back stack.
     */
    private void mostrarMainActivity() {
        // Remover o callback antes de iniciar a MainActivity
        mHandler.removeCallbacks(mRunnable);

        // Iniciar a MainActivity
        Intent intent = new Intent(this, MainBluetoothActivity.class);
        startActivity(intent);
        // Remover a animação padrão
        overridePendingTransition(0, 0);

        // Finalizar esta Activity para que o usuário não possa voltar para ela
        finish();
    }
}
