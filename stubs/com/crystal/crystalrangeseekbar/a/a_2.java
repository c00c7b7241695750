/*
 * Stand-in for CrystalRangeSeekbar's change listener, under the shortened name the app was built
 * against: a(min, max) while a thumb is dragged.
 */
package com.crystal.crystalrangeseekbar.a;

public interface a_2 {
    void a(Number minValue, Number maxValue);
}
