package com.sylanix.apps.tamil.ghost.stories.dialog

import android.content.Context

/** The rating prompt: rate now, later, never. */
class RateNowDialog(context: Context) : ChoiceDialog(
    context, "மதிப்பிடுங்கள்", "இந்த செயலி பிடித்திருந்தால் மதிப்பிடுங்கள்.",
    listOf("இப்போது", "பிறகு", "வேண்டாம்")
)
