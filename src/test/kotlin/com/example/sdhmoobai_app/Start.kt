/*
 * The app's start under Robolectric, the stand-in chat server up: two users log in and one sends the
 * other a message (their apps' part), the recipient's session is stored as its Dart side would, the
 * overlay permission is granted (the system's part), MainActivity is launched and sent to the
 * background (the user's part) and the push broadcast is delivered (the push service's part). Prints
 * ChatHeads.state() and the windows the overlay shows. Names and text: -Dfrom, -Dto, -Dtext.
 */
package com.example.sdhmoobai_app

import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun start() {
    val from = System.getProperty("from") ?: "ana"
    val to = System.getProperty("to") ?: "ben"
    val text = System.getProperty("text") ?: "hello"
    val fromToken = App.login(from)
    val toToken = App.login(to)
    val conversation = App.send(fromToken, to, text)
    App.signIn(toToken, to)
    val launch = App.context.packageManager.getLaunchIntentForPackage(App.context.packageName) ?: Intent()
    Robolectric.buildActivity(MainActivity::class.java, launch).setup().pause().stop()
    App.push(conversation, to)
    println("ChatHeads.state(): ${ChatHeads.state()}")
    for (window in App.windows()) {
      when (window) {
        is HeadView -> println("head: ${window.head?.peer}, behind: ${window.behind?.peer}, unread: ${window.unread}")
        is TextView -> println("preview: ${window.text.toString().replace('\n', ' ')}")
        is CloseView -> println("close target")
      }
    }
  }
}
