package cn.com.ixvolio.jcee.cm.impl;

/**
 * @ClassName: BluetoothPrivateKey
 * @Description: 蓝牙私钥
 */
public class BluetoothPrivateKey
{
}
