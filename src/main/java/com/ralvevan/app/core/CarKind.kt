package com.ralvevan.app.core

/**
 * Selects which price and efficiency pair cost() uses for energy.
 */
enum class CarKind { COMBUSTAO, ELETRICO }
