package com.sylanix.apps.tamil.ghost.stories.dialog

import android.content.Context

/** Ways to help: rate the app, write a mail, see more apps. */
class HelpUsDialog(context: Context) : ChoiceDialog(
    context, "எங்களுக்கு உதவுங்கள்", "செயலியை மதிப்பிடுங்கள், உங்கள் கருத்துகளை எழுதுங்கள் அல்லது எங்கள் பிற செயலிகளைப் பாருங்கள்.",
    listOf("மதிப்பிடு", "மின்னஞ்சல்", "பிற செயலிகள்")
)
