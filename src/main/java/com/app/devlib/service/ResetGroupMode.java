package com.app.devlib.service;

/**
 * 事件：房间分组需要重新加载
 */
public class ResetGroupMode {
}
