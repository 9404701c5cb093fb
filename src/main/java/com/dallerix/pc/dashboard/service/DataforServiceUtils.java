package com.dallerix.pc.dashboard.service;

public final class DataforServiceUtils {

}
