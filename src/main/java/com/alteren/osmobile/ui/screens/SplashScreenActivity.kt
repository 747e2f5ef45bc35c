/*
 * Shows a splash animation, then after a fixed delay sends the user to the permission screen, the
 * login screen or the main menu. Routing checks permissions first, then saved authentication, and
 * restarts services only for an authenticated user. The delayed routing sits on a main-thread
 * handler that is cleared in onStop and posted again in onRestart. If no installation id is saved
 * yet, one is fetched from Firebase in parallel.
 */
package com.alteren.osmobile.ui.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout

import com.google.firebase.installations.FirebaseInstallations
import com.alteren.osmobile.ApplicationContext
import com.alteren.osmobile.LoginActivity
import com.alteren.osmobile.PermissionLoginActivity
import com.alteren.osmobile.R
import com.alteren.osmobile.model.Authentication
import com.alteren.osmobile.persistence.RepositoryFactory
import com.alteren.osmobile.service.ServiceManager
import com.alteren.osmobile.util.ConfigPreferences
import com.alteren.osmobile.util.NotificationUtil
import com.alteren.osmobile.util.PermissionUtil

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Holds the pending routing callback shared by onStop, onRestart and scheduleSplashScreen.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onStop() {
        super.onStop()
        // A null token removes every pending callback, so routing never fires while the activity
        // is stopped.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onRestart() {
        super.onRestart()
        // Posts the full delay again, since onStop dropped the earlier callback.
        scheduleSplashScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        findViewById<MotionLayout>(R.id.motion_layout).transitionToEnd()

        NotificationUtil.createNotificationChannel()
        // The id fetch is asynchronous and does not hold up routing.
        verifyInstallationId()
        scheduleSplashScreen()
    }

    private fun scheduleSplashScreen() {
        // Routing runs 1500 ms after onCreate or onRestart.
        val splashScreenDuration = 1500L
        handler.postDelayed({// Verifica permissao e direciona para tela correta
            if (PermissionUtil.hasToAskForPermission(this)) {
                goToNextScreen(PermissionLoginActivity::class.java)
            } else {
                goToMainMenuOrInitializeLoginScreen()
            }
        }, splashScreenDuration)
    }

    private fun goToMainMenuOrInitializeLoginScreen() {
        val repository = RepositoryFactory.getInstance()
        //verifica se ha autenticacao salva
        val authentication = repository.createAuthenticationRepository().retrieveAuthentication()
        // A null result means nothing is saved, so the user goes to login.
        if (authentication != null) {
            goToMainMenuScreenOrShowLogin(authentication)
        } else {
            goToNextScreen(LoginActivity::class.java)
        }
    }

    private fun goToMainMenuScreenOrShowLogin(authentication: Authentication){
        if (authentication.hasAuthenticatedUser()) {
            restartServicesAndGotoMainMenu()
        } else {
            goToNextScreen(LoginActivity::class.java)
        }
    }

    private fun restartServicesAndGotoMainMenu() {
        restartService()

        //Vai pra proxima tela
        goToNextScreen(MainMenuBottomNavigation::class.java)
    }

    private fun restartService() {
        ServiceManager.getInstance().restartServices()
    }

    private fun verifyInstallationId() {
        val installationId = ConfigPreferences.getConfig(this, "INSTALLATION_ID", "Nao encontrado")

        // The default value marks that no id is saved yet, and only then is Firebase queried.
        if (installationId == "Nao encontrado")
            getInstallationId()
    }

    private fun getInstallationId() {
        FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val installationId = task.result
            // The listener can run after this activity has finished, so the app context is used.
            ConfigPreferences.saveConfig(ApplicationContext.getAppContext(), "INSTALLATION_ID", installationId)
        }
    }

    fun goToNextScreen(nextScreen: Class<out Activity>) {
        val intent = Intent(this, nextScreen)
        startActivity(intent)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }
}
