/*
 * Mutable holder for gateway, ch, delay, key and a list of ir_datas. It carries no XML
 * annotations.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.ArrayList;

public class SQBlast {
	public String gateway;
	public String ch;
	public Integer delay;
	public ArrayList<String> ir_datas;
	public String key;
}
