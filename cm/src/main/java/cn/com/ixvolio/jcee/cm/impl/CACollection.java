package cn.com.ixvolio.jcee.cm.impl;

/**
 * @ClassName     : CACollection.java 
 * @Description   : ca详细信息
 */
public class CACollection
{
}
