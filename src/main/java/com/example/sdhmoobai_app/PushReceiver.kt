/*
 * Receives the push service's broadcast for an incoming direct message and hands its conversation
 * and recipient to ChatHeads. Without either extra it does nothing.
 */
package com.example.sdhmoobai_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PushReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val conversation = intent.getStringExtra("conversation") ?: return
    val recipient = intent.getStringExtra("recipient") ?: return
    // The work runs on ChatHeads' worker thread; the broadcast ends when it is done.
    val pending = goAsync()
    ChatHeads.attach(context)
    ChatHeads.onMessage(context, conversation, recipient) { pending.finish() }
  }
}
