/*
 * Supplies the code string that BaseStrategy uses to describe a strategy and to find its tagged
 * views.
 */
package com.torrolix.and.keymapper.domain.strategy;

public interface StrategyCode {
    String getCode();
}
