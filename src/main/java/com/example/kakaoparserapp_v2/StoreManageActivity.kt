package com.example.kakaoparserapp_v2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Hosts the Compose store management screen and keeps no state itself.
 */
class StoreManageActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            StoreManageScreen()
        }
    }
}
