/*
 * Runs DispatchTask kinds against Firebase app, messaging, job and listener objects, and checks
 * the side effect each kind leaves. The last test drives PigeonCallbackRouter.onComplete with
 * finished tasks. Tasks from the tasks API used here complete synchronously, so every effect can
 * be asserted right after the call.
 */
import android.app.job.JobParameters
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import app.capture.DispatchTask
import apps.AppInstance
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import listeners.ListenerEntry
import listeners.ListenerRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pigeon.dispatch.PigeonCallbackRouter
import tasks.TaskCompletionHandler
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private fun run(kind: Int, first: Any?, second: Any?) = DispatchTask(kind, first, second).run()

    @Test
    fun deletingAnAppCompletesTheTask() {
        // Constructing the instance registers it under its name for the kind 13 lookups below.
        AppInstance("deleted-app")
        val tasks = List(3) { TaskCompletionSource<Any?>() }
        run(13, "deleted-app", tasks[0])
        run(13, "deleted-app", tasks[1])
        // Deleting twice still succeeds; an unknown name fails the task with IllegalStateException
        // instead of throwing.
        run(13, "unknown-app", tasks[2])
        assertTrue(AppInstance.getInstance("deleted-app").isDeleted)
        assertTrue(tasks[0].task.isSuccessful && tasks[1].task.isSuccessful)
        assertTrue(tasks[2].task.exception is IllegalStateException)
    }

    @Test
    fun backgroundMessageReachesTheServiceAndReleasesTheLatch() {
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // Kind 22 hands both to the messaging background executor, which keeps the intent and
        // counts the latch down.
        run(22, intent, latch)
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.intent)
        assertEquals(0, latch.count)
    }

    @Test
    fun queuedTaskCountsTheLatchDownEvenWhenItThrows() {
        val latch = CountDownLatch(2)
        var ran = false
        run(24, workers.QueuedTask { ran = true }, latch)
        // The task's own exception escapes run(), yet the latch still goes from 2 to 0.
        assertThrows(IllegalStateException::class.java) { run(24, workers.QueuedTask { error("broken") }, latch) }
        assertTrue(ran)
        assertEquals(0, latch.count)
    }

    @Test
    fun jobFinishesWithoutReschedule() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        val params = JobParameters(null, null, 1, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // Kind 28 finishes the job and asks for no reschedule, as the service shadow records.
        run(28, service, params)
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun otherKindsRegisterTheListener() {
        val registry = ListenerRegistry()
        val entry = ListenerEntry()
        // Kind 29 appends the entry to the registry.
        run(29, registry, entry)
        assertEquals(listOf(entry), registry.entries)
    }

    @Test
    fun completedTasksReachTheHandler() {
        val calls = mutableListOf<Any?>()
        val handler = object : TaskCompletionHandler {
            override fun onSuccess() {
                calls += "success"
            }

            override fun onResult(result: Any?) {
                calls += result
            }

            override fun onError(error: Exception?) {
                calls += error
            }
        }
        // Both tasks are finished before onComplete sees them.
        val done = TaskCompletionSource<Any?>().apply { setResult("value") }.task
        val failure = IllegalStateException("failed")
        val failed = TaskCompletionSource<Any?>().apply { setException(failure) }.task
        // Kind 12 reports success without the value and kind 0 passes the value on; both send the
        // failure to onError, giving the four calls asserted.
        for (kind in listOf(12, 0)) {
            PigeonCallbackRouter(handler, kind).onComplete(done)
            PigeonCallbackRouter(handler, kind).onComplete(failed)
        }
        assertEquals(listOf("success", failure, "value", failure), calls)
    }
}
