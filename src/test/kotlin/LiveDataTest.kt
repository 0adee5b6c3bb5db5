/*
 * Runs DispatchTask kinds against LiveData-backed sources, observers, completers and a mediator,
 * and checks what reaches each consumer. The LiveData used here hands a set value to its observers
 * synchronously, and gives an existing value to a new observer at once. The last test goes through
 * PigeonCallbackRouter instead, whose completion waits on the main looper.
 */
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.capture.DispatchTask
import cameracore.CameraInternal
import cameracore.CameraStateObserver
import cameracore.StateValue
import concurrent.Completer
import mediator.MediatorData
import observable.LiveDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pigeon.dispatch.PigeonCallbackRouter
import safemap.LinkedEntry
import testing.Recorder
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {
    /**
     * Builds the task and runs it on the test thread at once.
     */
    private fun run(kind: Int, first: Any?, second: Any?) = DispatchTask(kind, first, second).run()

    @Test
    fun cameraStateObserverFollowsTheLiveStateUntilRemoved() {
        val camera = CameraInternal()
        val states = mutableListOf<Any?>()
        val observer = CameraStateObserver { states += it }
        val liveState = camera.cameraInfo().liveState()
        liveState.value = "opening"
        // Kind 15 starts observing from the camera info; the value already set, "opening", arrives
        // immediately.
        run(15, camera.cameraInfo(), observer)
        liveState.value = "open"
        // Kind 14, given the camera itself, stops the observer, so "closed" below is never
        // recorded.
        run(14, camera, observer)
        liveState.value = "closed"
        assertEquals(listOf("opening", "open"), states)
    }

    @Test
    fun completerGetsTheLiveValueOnceThereIsOne() {
        val source = LiveDataSource()
        val empty = Completer()
        run(19, source, empty)
        // The future wraps the failure in an ExecutionException; its cause carries the message.
        val failure = assertThrows(ExecutionException::class.java) { empty.future.get() }.cause!!
        assertEquals("Observable has not yet been initialized with a value.", failure.message)

        source.liveData.value = StateValue(5)
        val completer = Completer()
        run(19, source, completer)
        // The completer gets the number inside the StateValue, not the wrapper.
        assertEquals(5, completer.future.get())
    }

    @Test
    fun observerKeyedInTheEntryGetsTheValue() {
        val observer = Recorder()
        // The entry's key is the observer, which receives the unwrapped value.
        run(20, LinkedEntry(observer, null), StateValue("ready"))
        assertEquals(listOf("ready"), observer.values)
    }

    @Test
    fun observerGetsTheLiveValueOnlyOnceSet() {
        val source = LiveDataSource()
        val observer = Recorder()
        run(21, source, observer)
        source.liveData.value = StateValue("set")
        run(21, source, observer)
        // One entry: the run before the value was set delivered nothing, and the value reached the
        // observer only once.
        assertEquals(listOf("set"), observer.values)
    }

    @Test
    fun mediatorObservesItsSourcesOnceActive() {
        val mediator = MediatorData()
        val early = LiveData()
        val late = LiveData()
        run(23, mediator, early)
        early.value = "early"
        // Sources are not observed while the mediator has no observers of its own.
        assertNull(mediator.value)
        // The first observer triggers onActive, after which the mediator picks up early's existing
        // value.
        mediator.observeForever(Observer {})
        assertEquals("early", mediator.value)

        run(23, mediator, late)
        late.value = "late"
        assertEquals("late", mediator.value)
        assertEquals(2, mediator.sources.entryCount)
        // Sources are kept in insertion order, with the newest at the end.
        assertSame(late, mediator.sources.end!!.key)
        assertSame(early, mediator.sources.end!!.previous!!.key)

        val again = assertThrows(IllegalArgumentException::class.java) { run(23, mediator, early) }
        assertEquals("This source was already added with the different observer", again.message)
        val missing = assertThrows(NullPointerException::class.java) { run(23, mediator, null) }
        assertEquals("source cannot be null", missing.message)
        assertEquals(2, mediator.sources.entryCount)
    }

    @Test
    fun fetchReturnsItsLabelAndCompletesOnTheMainLooper() {
        val source = LiveDataSource()
        source.liveData.value = StateValue("ready")
        val completer = Completer()
        val label = PigeonCallbackRouter(source, 0).attachCompleter(completer) as String
        // The label is the source's own text followed by " [fetch@".
        assertTrue(label.startsWith("$source [fetch@"))
        // Completion is posted to the main looper, which Robolectric holds until it is idled.
        assertFalse(completer.future.isDone)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ready", completer.future.get())
    }
}
