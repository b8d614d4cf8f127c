/*
 * Lists the two server certificate kinds, DEFAULT and CUSTOM.
 */
package jp.co.telrinia.android.smapri.driver;

public enum ServerCertificateType
{
	DEFAULT,
	CUSTOM
}
