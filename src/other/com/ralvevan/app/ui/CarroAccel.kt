package com.ralvevan.app.ui

import com.ralvevan.app.core.Car

/**
 * Sets accel to the captured value as given; negative values are not rejected.
 */
internal class CarroAccel(private val v: Double) : Function1<Car, Car> {
    override fun invoke(car: Car): Car = car.copy(
        accel = v
    )
}
