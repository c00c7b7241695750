/*
 * Stand-in for CrystalRangeSeekbar's final value listener, under the shortened name the app was
 * built against: a(min, max) when a thumb is let go.
 */
package com.crystal.crystalrangeseekbar.a;

public interface b {
    void a(Number minValue, Number maxValue);
}
