package com.ralvevan.app.ui

import com.ralvevan.app.core.Car

/**
 * Sets sideL to the captured value with no range check; other fields are kept.
 */
internal class CarroSideL(private val v: Double) : Function1<Car, Car> {
    override fun invoke(car: Car): Car = car.copy(
        sideL = v
    )
}
