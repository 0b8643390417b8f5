/*
 * Shows one chat session in a RecyclerView and sends the user's messages into it. With a session
 * id and no new-chat flag, it loads the history through the API, then starts and binds
 * ChatService, which sends the messages. For a new chat, the first message instead starts
 * TipService, and later messages are held. The "tip-response" local broadcast then supplies the
 * session id, starts ChatService and sends the held messages. Messages arriving through the
 * "incoming-chat" broadcast are appended to the same chats list that backs the adapter.
 */
package com.melrorel.campusshield.features

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.ChatRoomAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.Chat
import com.melrorel.campusshield.models.GetChatRoomParams
import com.melrorel.campusshield.services.ChatService
import com.melrorel.campusshield.services.TipService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatRoomActivity : AppCompatActivity() {
    /**
     * Only ever assigned here, so the title branch and the send branch below both take the
     * "nonEmergency" case.
     */
    private var chatType = "nonEmergency"
    /**
     * True until the "tip-response" receiver clears it; after that, sends go straight to
     * ChatService instead of being queued.
     */
    private var isNewChat : Boolean = false
    /**
     * Taken from the extras or from the tip-response broadcast, and stamped on every outgoing and
     * received Chat, with "" while it is still null.
     */
    var sessionId: String? = null
    /**
     * Set only by the connection callback and cleared on disconnect, in onStop and in onNewIntent;
     * mService is lateinit and is assigned only once the connection succeeds.
     */
    var mBound: Boolean = false
    // The messages written before the new chat's session exists; the first one starts the tip.
    private val storedChats = mutableListOf<Chat>()
    val apiService = MelroRelApiService.Factory.getMelroRelApi()
    /**
     * Shared by reference with ChatRoomAdapter, so every change to it is followed by a notify call
     * on viewAdapter.
     */
    var chats = mutableListOf<Chat>()
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    lateinit var recyclerView: RecyclerView
    private lateinit var mService: ChatService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)

        val bundle = intent.extras
        if (bundle != null){
            sessionId = bundle.getString("sessionId")
            // getBoolean gives false when the key is absent, so an intent without the flag is
            // treated as an existing session.
            isNewChat = bundle.getBoolean("isNewChat")
        }

        when (chatType) {
            "nonEmergency" -> {
                val chatRoomTitleView = findViewById<TextView>(R.id.titleChatRoom)
                chatRoomTitleView.text = "Non Emergency Tips"
            }
        }

        // Hidden again by initiateNewTip once the first message of a new chat is sent.
        findViewById<TextView>(R.id.locationWarning).visibility = if (isNewChat) View.VISIBLE else View.GONE

        val colors = AppColors(this@ChatRoomActivity)
        val appColorPrimary = colors.appColorPrimary

        findViewById<ConstraintLayout>(R.id.chatHeader).setBackgroundColor(Color.WHITE)

        findViewById<RecyclerView>(R.id.chatRecycler).setBackgroundColor(Color.parseColor(appColorPrimary).getOffsetGrey())

        findViewById<TextView>(R.id.titleChatRoom).setTextColor(Color.parseColor(appColorPrimary))

        findViewById<TextView>(R.id.buttonLeaveChat).setTextColor(Color.parseColor(appColorPrimary))

        findViewById<TextView>(R.id.buttonLeaveChat).setOnClickListener {
            finish()
        }

        viewManager = LinearLayoutManager(this@ChatRoomActivity)
        viewAdapter = ChatRoomAdapter(chats, appColorPrimary)

        recyclerView = findViewById<RecyclerView>(R.id.chatRecycler).apply {
            setHasFixedSize(false)
            // A limit of 0 for view types 0 and 1 means holders of those types are never pooled
            // for reuse, so each is created anew.
            recycledViewPool.setMaxRecycledViews(0, 0)
            recycledViewPool.setMaxRecycledViews(1, 0)

            layoutManager = viewManager
            adapter = viewAdapter
        }

        // A new chat has no session yet, so loading history and starting ChatService wait until
        // the tip-response broadcast.
        if (!isNewChat && !sessionId.isNullOrBlank()) {
            getChats()

            initializeChatRoom()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<EditText>(R.id.chatMessage).backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(appColorPrimary))
        }

        findViewById<Button>(R.id.buttonSendChat).setTextColor(Color.parseColor(appColorPrimary))

        findViewById<Button>(R.id.buttonSendChat).setOnClickListener {
            if (findViewById<EditText>(R.id.chatMessage).text.isNullOrBlank()) return@setOnClickListener

            val sh = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            // Defaults to 0 when no user id has been stored.
            val userId = sh.getInt(getString(R.string.user_id), 0)

            // For a new chat the session id is "" here and is filled in later by the tip-response
            // receiver.
            val chat = Chat(findViewById<EditText>(R.id.chatMessage).text.toString(), "appuser",
                userId, null, sessionId ?: "", chatType)

            if (isNewChat) {
                when (chatType) {
                    "nonEmergency" -> {
                        initiateNewTip(chat)
                    }
                    else -> {
                    }
                }
            }
            else {
                mService.sendChat(chat)
            }

            // The input is cleared whichever path the message took.
            findViewById<EditText>(R.id.chatMessage).setText("")
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Reuses this screen for another session: it drops the shown messages, stops and unbinds
        // the current ChatService, then loads the new session's history and starts the service
        // again.
        val bundle = intent?.extras
        if (bundle != null){
            sessionId = bundle.getString("sessionId")
        }

        // Taken before clear(); with 5 messages, notifyItemRangeRemoved(0, 5) removes positions 0
        // to 4.
        val oldSize = chats.size

        chats.clear()
        viewAdapter.notifyItemRangeRemoved(0, oldSize)

        stopService(Intent(this, ChatService::class.java))

        if (mBound) {
            unbindService(connection)
            mBound = false
        }

        getChats()

        initializeChatRoom()

    }

    override fun onResume() {
        super.onResume()
        // Both receivers exist only between onResume and onPause, so broadcasts sent while the
        // screen is paused reach neither of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
            IntentFilter("incoming-chat")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(mTipResponseReceiver,
            IntentFilter("tip-response")
        );
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTipResponseReceiver);
    }

    private fun getChats() {
        // load the existing chats of the session
        GlobalScope.launch(Dispatchers.Main) {
            val handler = ApiResultHandler()
            val chats = handler.safeApiCall({ apiService.getChatRoomAsync(GetChatRoomParams(sessionId)).await() }, "Error getting chat room")

            if (chats != null && chats.size > 0) {
                for (chat in chats) {
                    this@ChatRoomActivity.chats.add(chat)
                }

                viewAdapter.notifyDataSetChanged()
                // Waits a second before scrolling; with 12 loaded messages it scrolls to position
                // 11.
                delay(1000)
                recyclerView.smoothScrollToPosition(this@ChatRoomActivity.chats.size -1)
            }

        }

    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Extract data included in the Intent
            val message: String = intent.getStringExtra("message")
            val userType: String = intent.getStringExtra("userType")
            // Incoming messages carry user id 0 and take the current session and chat type.
            val chat = Chat(message, userType, 0,
                null, sessionId ?: "", chatType)
            chats.add(chat)
            // chats.size - 1 is the index of the message just appended.
            viewAdapter.notifyItemInserted(chats.size - 1)
            recyclerView.smoothScrollToPosition(chats.size - 1)
            println("Receiver Got message: $message")
        }
    }

    private val mTipResponseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ends the new-chat phase: from here on, sends go through ChatService for this
            // session.
            sessionId = intent.getStringExtra("sessionId")
            isNewChat = false

            println("initializeNewCHatRoom")
            // Called before the stored messages are sent, so the binding can complete while the
            // retry loop waits on mBound.
            initializeChatRoom()

            //now that the session has been created, send the stored chats
            if (storedChats.isNotEmpty()) {
                // The session only exists once TipService answers, so the messages held back in
                // initiateNewTip get their session here and then go through ChatService in order.
                // The loop retries every 500 ms until the service is bound and sendChat returns
                // true, while this screen lives.
                storedChats.forEach { it.sessionId = sessionId!! }

                GlobalScope.launch(Dispatchers.Main){
                    while (storedChats.isNotEmpty() && !isDestroyed) {
                        println("Waiting for chat connection : has bound ? " + mBound)

                        if (mBound) {
                            val success = mService.sendChat(storedChats.first())
                            if (success) {
                                storedChats.removeAt(0)
                                continue
                            }
                        }

                        delay(500)
                    }
                }
            }
        }
    }

    fun initializeChatRoom() {
        // startService keeps ChatService running after unbinding, until onDestroy or onNewIntent
        // stops it. bindService connects asynchronously, so mService is usable only after
        // onServiceConnected sets mBound.
        val intent = Intent(this, ChatService::class.java).apply {
            putExtra("sessionId", sessionId)
        }
        startService(intent)

        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    private fun initiateNewTip(chat : Chat) {
        storedChats.add(chat)
        // A tip is already on its way for an earlier message: this one waits for its session.
        if (storedChats.size > 1) return

        findViewById<TextView>(R.id.locationWarning).visibility = View.GONE

        // Only the first message's text goes to TipService. That same message also stays in
        // storedChats, so it is later sent through ChatService as well.
        val intent = Intent(this, TipService::class.java).apply {
            putExtra("message", chat.message)
            putExtra("anonymous", false)
            putExtra("categoryName", "chat")
            putExtra("categoryId", 0)
            putExtra("attachmentIds", "")
        }
        startService(intent)

    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast expects ChatService's LocalBinder, and getServerInstance provides the
            // instance used for sendChat.
            val binder = service as ChatService.LocalBinder
            mService = binder.getServerInstance()
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mBound = false
        }
    }

    override fun onStop() {
        super.onStop()

        // Unbind from the service
        if (mBound) {
            unbindService(connection)
            mBound = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        println("destroying chat activity")
        // Stopping the service here ends the session's connection when the screen is destroyed.
        stopService(Intent(this, ChatService::class.java))
    }
}
