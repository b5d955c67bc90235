/*
 * Shows the installed app's version name on the about screen, with a fixed unknown-version text
 * when the package manager cannot find this package.
 */
package com.example.nfcgemini25

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val versionTextView: TextView = findViewById(R.id.versionTextView)

        try {
            // Flags 0 request only the basic package info, which already includes versionName.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName

            versionTextView.text = "Version: $versionName"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionTextView.text = "Version: unbekannt"
        }
    }
}
