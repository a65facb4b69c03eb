package com.ralvevan.app.ui

import com.ralvevan.app.core.Car

/**
 * Sets distIn to the captured value with no range check; other fields are kept.
 */
internal class CarroDistIn(private val v: Double) : Function1<Car, Car> {
    override fun invoke(car: Car): Car = car.copy(
        distIn = v
    )
}
