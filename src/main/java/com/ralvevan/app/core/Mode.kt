/*
 * Two-value choice held in FilterSet.mode, which defaults to ANY.
 */
package com.ralvevan.app.core

enum class Mode { ALL, ANY }
