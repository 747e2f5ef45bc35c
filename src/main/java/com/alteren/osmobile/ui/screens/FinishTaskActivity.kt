/*
 * Plays a completion animation: the circle MotionLayout transition and a finish sound start in
 * onCreate, the check transition runs 500 ms later, and 1500 ms after that FlowExecute decides
 * whether to sync or close the activity. Both delays are posted on one Handler, so the whole
 * sequence takes about 2000 ms.
 */
package com.alteren.osmobile.ui.screens

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import com.alteren.osmobile.R
import com.alteren.osmobile.kernel.FlowExecute
import com.alteren.osmobile.util.TaskSongsUtil

class FinishTaskActivity : AppCompatActivity() {

    /**
     * Handler() with no looper argument binds to the looper of the creating thread, the main
     * thread here, so both delayed blocks run on the UI thread.
     */
    private val handle = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_task)

        findViewById<MotionLayout>(R.id.motion_layout_circle).transitionToEnd()
        TaskSongsUtil.getInstance().makeSoundFinishTask()

        showCheckTransition()
    }

    private fun showCheckTransition() {
        handle.postDelayed({
            findViewById<MotionLayout>(R.id.motion_layout_check).transitionToEnd()
            proceedToFinishTask()
        }, 500)
    }

    private fun proceedToFinishTask() {
        handle.postDelayed({
            FlowExecute.syncOrFinishActivityAccordingToParameter(this)
        }, 1500)
    }

    override fun onDestroy() {
        // A rotation's new instance posts its own callbacks. After Back the finish flow still runs.
        if (isChangingConfigurations) handle.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
