package jp.co.telrinia.android.smapri.driver.utils;

/**
 * The marker that the HTTP server and the service share. It declares no members.
 */
public interface HttpConstants
{
}
