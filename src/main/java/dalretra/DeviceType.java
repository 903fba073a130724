/*
 * Device kinds that open, the commands and the read loop branch on.
 */
package dalretra;

public enum DeviceType {
	Test,
	Pcecg,
	Holter,
	UsbSerialPort }
