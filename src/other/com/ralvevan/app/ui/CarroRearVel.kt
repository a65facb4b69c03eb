package com.ralvevan.app.ui

import com.ralvevan.app.core.Car

/**
 * Sets rearVel to the captured value, unclamped; other Car fields pass through copy.
 */
internal class CarroRearVel(private val v: Double) : Function1<Car, Car> {
    override fun invoke(car: Car): Car = car.copy(
        rearVel = v
    )
}
