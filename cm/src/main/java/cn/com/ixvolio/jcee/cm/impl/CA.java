package cn.com.ixvolio.jcee.cm.impl;

/**
 * @ClassName     : CA.java 
 * @Description   : ca基本信息
 */
public class CA
{
}
