/*
 * Builds a full-screen vertical layout that holds a looping Lottie animation and, when messages
 * are given, a loading text below it, then makes that layout the activity's whole content. The
 * init block does all layout setup, playAnimation installs the layout and starts the animation,
 * and stopAnimation cancels it. A Timer picks a new random message every 10 seconds and posts the
 * change to the UI thread with fade animations. onDestroy cancels the timer and drops the activity
 * and view references, after which the null-safe play and stop calls do nothing.
 */
package com.cynovio.holmes.commons.ui.util

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.view.animation.AlphaAnimation
import com.airbnb.lottie.LottieAnimationView
import java.util.Random
import java.util.Timer
import java.util.TimerTask

class LottieLoadingAnimation(context: Activity?, animationName: String, backgroundColor:Int?, loadingMessages: List<String>?, loadingMessageColor:Int?) {


    var context: Activity? = context
    /**
     * The animation view is built on the application context, while the layout and message text
     * use the activity itself.
     */
    private var lottieAnimationView: LottieAnimationView? = LottieAnimationView(this.context?.applicationContext)
    private var rLayout: LinearLayout? = LinearLayout(context)
    private var rLayoutParams: LinearLayout.LayoutParams  = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    private val lottieAnimationLayoutParams: LinearLayout.LayoutParams  = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    private val loadingMessagesLayoutParams: LinearLayout.LayoutParams  = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    internal var loadingMessageTxt: TextView? = null
    private var messageTimer: Timer? = null


    init{
        if (backgroundColor != null) {
                rLayout?.setBackgroundColor(backgroundColor)
        }
        rLayout?.gravity = Gravity.CENTER
        rLayout?.orientation = LinearLayout.VERTICAL
        // The animation is added before the message, so in this vertical layout the text sits
        // below it.
        setLottieAnimation(animationName)
        if (loadingMessages != null) {
            setLoadingTextMessage(loadingMessages, loadingMessageColor)
        }


    }

    fun playAnimation(){
        // This replaces whatever the activity was showing with the loading layout.
        context?.setContentView(rLayout, rLayoutParams)
        lottieAnimationView?.playAnimation()
    }

    fun stopAnimation(){
        lottieAnimationView?.cancelAnimation()
    }

    private fun setLoadingTextMessage(loadingMessages: List<String>, loadingMessageColor:Int?){

        loadingMessagesLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        // Margins are in pixels, and the negative top margin pulls the text up over the space
        // under the animation.
        loadingMessagesLayoutParams.setMargins(100,-300,100, 100)
        loadingMessageTxt = TextView(context)
        loadingMessageTxt?.layoutParams = loadingMessagesLayoutParams
        // An empty list makes nextInt throw, so callers must pass at least one message or null.
        loadingMessageTxt?.text = loadingMessages[Random().nextInt(loadingMessages.size)]
        loadingMessageTxt?.gravity = Gravity.CENTER
        loadingMessageTxt?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        loadingMessageTxt?.setTypeface(null, Typeface.ITALIC)
        if (loadingMessageColor != null) {
            loadingMessageTxt?.setTextColor(loadingMessageColor)
        }

        val inAnimation = AlphaAnimation(0f, 1f)
        inAnimation.duration = 2000
        val outAnimation = AlphaAnimation(1f, 0f)
        outAnimation.duration = 2000

        messageTimer = Timer()
        // TimerTask runs on the Timer's own thread, so every view change is posted back through
        // runOnUiThread.
        messageTimer?.schedule(object : TimerTask() {
            override fun run() {
                // this code will be executed every 10 seconds, starting after 10 seconds
                this@LottieLoadingAnimation.context?.runOnUiThread(Runnable {
                    loadingMessageTxt?.startAnimation(outAnimation)
                    // The random pick can land on the message already shown.
                    loadingMessageTxt?.text = loadingMessages[Random().nextInt(loadingMessages.size)]
                    loadingMessageTxt?.startAnimation(inAnimation)
                })
            }
        }, 10000, 10000)
        rLayout?.addView(loadingMessageTxt)

    }

    private fun setLottieAnimation(animationName:String){

        lottieAnimationLayoutParams.gravity = Gravity.CENTER_VERTICAL
        lottieAnimationView?.setAnimation(animationName)
        lottieAnimationView?.setLayoutParams(lottieAnimationLayoutParams)
        // With looping on, the animation runs until cancelAnimation is called.
        lottieAnimationView?.loop(true)
        rLayout?.addView(lottieAnimationView)
    }


    fun onDestroy(){
        context = null
        // Cancelling stops any later runs of the message task, which would otherwise keep the
        // Timer thread alive.
        messageTimer?.cancel()
        messageTimer = null
        rLayout?.removeAllViews()
        rLayout = null
        loadingMessageTxt = null
        lottieAnimationView = null
    }

}
