package dev.nornedex.client

import android.view.View

// Контракт одного экрана: экран держит свой собственный корневой View.
interface Screen {
    /**
     * As an interface property, root may be stored or computed in a getter.
     */
    val root: View

    // Хуки показа/скрытия экрана. По умолчанию ничего не делают, так что
    // экранам без такой потребности не нужно писать пустые переопределения.
    fun onShow() {}
    fun onHide() {}
}
