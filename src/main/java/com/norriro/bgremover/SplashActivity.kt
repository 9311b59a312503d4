/*
 * Plays a splash animation, then after three seconds stops it, opens HomeActivity and finishes, so
 * Back does not return to the splash.
 */
package com.norriro.bgremover

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val animationView = findViewById<LottieAnimationView>(R.id.animation_view)

        // The animation replays five more times, unless the timer cancels it first.
        animationView.repeatCount = 5

        // Using the main looper makes the delayed block run on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            findViewById<LottieAnimationView>(R.id.animation_view).cancelAnimation()
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            finish()
        }, 3000) // delay for 3 seconds
    }
}
