package com.ralvevan.app.license

import com.google.firebase.Timestamp

import java.util.Date

/** Converte milissegundos de epoch em Timestamp do Firebase. */
fun Long.toTimestamp() = Timestamp(Date(this))
