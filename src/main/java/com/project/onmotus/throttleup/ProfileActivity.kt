/*
 * Shows the profile screen. onCreate picks one of four themes from the system night mode and
 * Preferences.userInfo.forceFullscreen, then inflates the layout and wires two views: one opens a
 * WhatsApp chat through a view intent, the other unlocks the user-name field.
 */
package com.project.onmotus.throttleup

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText

@Suppress("DEPRECATION")
class ProfileActivity : AppCompatActivity() {
    /**
     * Each view reference stays null until onCreate fills it from the layout; the listeners use
     * !!, so touching them before setContentView throws.
     */
    var button_socialWhatsapp: ConstraintLayout? = null
    var button_editEnable: ImageFilterView? = null
    var textInput_userName: TextInputEditText? = null
    var textInput_vehicleName: TextInputEditText? = null
    var textInput_vehicleYear: TextInputEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light themes only when night mode is explicitly off, dark otherwise.
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            if (!Preferences.userInfo.forceFullscreen)
                setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen)
            else setTheme(R.style.Theme_AppCompat_Light_ForceFull)
        } else {
            if (!Preferences.userInfo.forceFullscreen)
                setTheme(R.style.Theme_AppCompat_Dark_NoActionBar_FullScreen)
            else setTheme(R.style.Theme_AppCompat_Dark_ForceFull)
        }
        // The theme must be set before this call, because inflation reads its attributes.
        setContentView(R.layout.activity_profile)

        button_socialWhatsapp = findViewById(R.id.profileSocialWhatsapp)
        button_socialWhatsapp!!.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://api.whatsapp.com/send?phone=+15550100000")
            startActivity(intent)
        }
        textInput_userName = findViewById(R.id.profileUserName)
        button_editEnable = findViewById(R.id.profileWindowEdit)
        button_editEnable!!.setOnClickListener {
            textInput_userName!!.isEnabled = true
            // The background comes from the theme's primaryTextColor attribute, and black is used
            // when the theme does not define it.
            textInput_userName!!.setBackgroundColor(
                MaterialColors.getColor(
                    this,
                    R.attr.primaryTextColor, Color.BLACK
                )
            )
        }
    }
}
