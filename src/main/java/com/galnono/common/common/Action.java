package com.galnono.common.common;

public abstract class Action {
    public abstract boolean runTask(); // Run this task, must return true or false if successful or not
}
