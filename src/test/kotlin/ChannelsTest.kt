/*
 * Drives PigeonCallbackRouter with assorted holders and kind numbers. It checks what the router
 * logs for Dart replies, what it answers to incoming messages and where it forwards results.
 * Replies are handed in as lists: a single null element is success, three elements are code,
 * message and details, and null or a non-list counts as a channel error. The last test runs
 * DispatchTask against a registrar whose sender answers each message itself.
 */
import app.capture.DispatchTask
import app.io.MessageSender
import channels.MessageReply
import flutterbridge.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pigeon.dispatch.ApiHolder
import pigeon.dispatch.ChannelInstance
import pigeon.dispatch.ForwardTarget
import pigeon.dispatch.IdentifierHolder
import pigeon.dispatch.NativeInstance
import pigeon.dispatch.PigeonCallbackRouter
import pigeon.dispatch.ProxyApi
import pigeon.dispatch.ProxyApiRegistrar
import testing.Recorder
import webview.JavaScriptChannel
import webview.WebViewApiHolder
import webview.WebViewInstance

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * Drops every outgoing message unanswered, so routers see only the replies the tests pass to
     * reply().
     */
    private val messenger = MessageSender { _, _, _ -> }

    /**
     * Robolectric resets ShadowLog between tests, so each test reads only its own lines.
     */
    private fun logs(tag: String = "PigeonProxyApiRegistrar") = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun cameraRepliesReportDartErrorsAndChannelErrors() {
        // Logged as the code and message joined by a space; the details element never appears.
        PigeonCallbackRouter(NativeInstance(messenger), 0).reply(listOf("bad-state", "Dart failed", null))
        PigeonCallbackRouter(ChannelInstance(messenger), 2).reply(listOf(null))
        // A null reply logs a channel-error naming the pigeon_newInstance channel, here
        // ZoomState's.
        PigeonCallbackRouter(NativeInstance(messenger), 8).reply(null)
        assertEquals(
            listOf(
                "Failed to create new Dart proxy instance of ResolutionStrategy: bad-state Dart failed",
                "Failed to create new Dart proxy instance of ZoomState: channel-error Unable to establish connection on " +
                    "channel: 'dev.flutter.pigeon.camera_android_camerax.ZoomState.pigeon_newInstance'.",
            ),
            logs(),
        )
    }

    @Test
    fun webViewRepliesReportDartErrorsAndChannelErrors() {
        PigeonCallbackRouter(WebViewInstance(messenger), 21).reply(listOf("bad-state", "Dart failed", "details"))
        PigeonCallbackRouter(ChannelInstance(messenger), 19).reply(listOf(null))
        // A reply that is not a list is reported like a null one.
        PigeonCallbackRouter(ChannelInstance(messenger), 9).reply("not a list")
        assertEquals(
            listOf(
                "Failed to create new Dart proxy instance of ConsoleMessage: bad-state Dart failed",
                "Failed to create new Dart proxy instance of HttpAuthHandler: channel-error Unable to establish connection on " +
                    "channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.",
            ),
            logs(),
        )
    }

    @Test
    fun failedStrongReferenceRemovalLogsTheIdentifier() {
        val router = PigeonCallbackRouter(IdentifierHolder(42), 17)
        router.reply(listOf("bad-state", "Dart failed", null))
        router.reply(listOf(null))
        router.reply(null)
        // Error and null replies each log the identifier alone, without Dart code or channel name;
        // the success reply logs nothing, so 2 lines.
        assertEquals(List(2) { "Failed to remove Dart strong reference with identifier: 42" }, logs())
    }

    @Test
    fun instancesMadeForDartAreStoredUnderTheirIdentifier() {
        // Both holders wrap one ProxyApi, so all three routers add to the same instance manager.
        val api = ProxyApi(ProxyApiRegistrar(messenger))
        val replies = mutableListOf<Any?>()
        val routers = listOf(PigeonCallbackRouter(ApiHolder(api), 6), PigeonCallbackRouter(WebViewApiHolder(api), 24))
        val named = PigeonCallbackRouter(WebViewApiHolder(api), 3)
        // Router index serves as identifier: 0 and 1 here, and 2 from the named router below.
        routers.forEachIndexed { id, router -> router.onMessage(listOf(id.toLong()), MessageReply { replies += it }) }
        named.onMessage(listOf(2L, "postMessage"), MessageReply { replies += it })
        assertEquals(List(3) { listOf(null) }, replies)

        replies.clear()
        // Reused identifiers are answered with error lists rather than thrown.
        routers.forEachIndexed { id, router -> router.onMessage(listOf(id.toLong()), MessageReply { replies += it }) }
        named.onMessage(listOf(2L, "postMessage"), MessageReply { replies += it })
        for ((id, reply) in replies.withIndex()) {
            val (code, message, details) = reply as List<*>
            assertEquals("IllegalArgumentException", code)
            // Replies arrive in call order, so the index equals identifiers 0, 1 and 2.
            assertEquals("java.lang.IllegalArgumentException: Identifier has already been added: $id", message)
            assertTrue((details as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
        }
        // Keeps an empty reply list from passing the loop above unchecked.
        assertEquals(3, replies.size)
    }

    @Test
    fun forwardResultHandsTheReplyToTheTarget() {
        val forwarded = mutableListOf<Reply>()
        val reply = Recorder()
        // Recorder does not override equals, so this checks that the very same object reached the
        // target, once.
        PigeonCallbackRouter(PigeonCallbackRouter(ForwardTarget { forwarded += it }, 0), 0).forwardResult(reply)
        assertEquals(listOf(reply), forwarded)
    }

    @Test
    fun postMessageSendsTheChannelsIdentifierAndMessageWhenHeld() {
        val sent = mutableListOf<Pair<String, Any?>>()
        // lateinit lets the sender lambda refer to the registrar it is passed to.
        lateinit var registrar: ProxyApiRegistrar
        registrar = ProxyApiRegistrar { name, bytes, answer ->
            sent += name to registrar.getCodec().decode(bytes)
            // Answering at once with a Dart error puts its log line in place before run() returns.
            answer!!(registrar.getCodec().encode(listOf("dart-error", "Dart could not post", null)))
        }
        val channel = JavaScriptChannel(ProxyApi(registrar))
        // Nothing is sent for a channel the instance manager does not hold.
        DispatchTask(26, channel, "unheard").run()
        assertTrue(sent.isEmpty())

        registrar.instanceManager.create(9L, channel)
        DispatchTask(26, channel, "hello").run()
        assertEquals(listOf("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage" to listOf(9L, "hello")), sent)
        // The Dart error answer logs exactly one line under ResultHandler.
        assertEquals(1, logs("ResultHandler").size)
    }
}
