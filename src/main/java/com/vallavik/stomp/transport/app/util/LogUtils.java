package com.vallavik.stomp.transport.app.util;

/**
 * Вспомогательный класс для отладки.
 */
public class LogUtils{
	
	public static String printStatus(boolean condition)
	{
		return condition?"":"[ERROR]";
	}
}
