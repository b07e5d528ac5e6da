package com.sylanix.apps.tamil.ghost.stories

import androidx.appcompat.app.AppCompatActivity

class BookReaderActivity : AppCompatActivity()
