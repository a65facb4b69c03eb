package com.ralvevan.app.ui

// prefixa cada termo com um marcador "• "
internal object ShowTermsBullet : (String) -> CharSequence {
    /**
     * an empty term still yields the bullet alone.
     */
    override fun invoke(it: String): CharSequence = "• $it"
}
