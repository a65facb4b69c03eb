package com.ralvevan.app.ui

import com.ralvevan.app.core.Car

/**
 * Sets decel to the captured value as given; sign and range are not checked.
 */
internal class CarroDecel(private val v: Double) : Function1<Car, Car> {
    override fun invoke(car: Car): Car = car.copy(
        decel = v
    )
}
