/*
 * Holds the fields of an electricity meter's tele-information feed as strings, next to a numeric
 * meter value with min and max bounds. Values arrive as a whole map through setTeleinfoValues or
 * one at a time through setMultiSensorStringValue and setMultiSensorValue. The string paths find
 * the getter and setter named "get" or "set" plus the key by reflection, so a key must match a
 * field suffix exactly, such as "ADCO". The intensity unit added at construction is answered from
 * the IINST fields, and the last map is appended to the device details.
 */
package com.galnono.common.devices;

import com.galnono.common.AppLog;
import com.galnono.common.connectors.IHConnector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DevTeleInfo extends DevElectricity {

	public static final String TAG = "IH_DevTeleInfo";

	private String ADCO;
	private String BASE;
	private String PTEC;
	private String IINST;
	private String IINST1;
	private String IINST2;
	private String IINST3;
	private String ADPS;
	private String IMAX;
	private String IMAX1;
	private String IMAX2;
	private String IMAX3;
	private String HHPHC;
	private String MOTDETAT;
	private String HCHC;
	private String HCHP;
	private String OPTARIF;
	private String ISOUSC;
	private String PEJP;
	private String PAPP;
	private String PPOT;
	private String DEMAIN;
	private String BBRHCJB;
	private String BBRHPJB;
	private String BBRHCJW;
	private String BBRHPJW;
	private String BBRHCJR;
	private String BBRHPJR;
	private String EJPHN;
	private String EJPHPM;

	// Min / Max values for the module
	private int meterMin = 0;
	private int meterMax = 0;

	// Current value for the module
	private int meter = 0;

	/**
	 * Last map passed to setTeleinfoValues, held by reference and null before the first call.
	 */
	LinkedHashMap<String, String> values;

	public DevTeleInfo(IHConnector _conn, String _id) {
		super(_conn, _id);

		addUnit(Unit.DATA_TYPE_INTENSITY);
	}

	public String getADCO() {
		return ADCO;
	}

	public String getADPS() {
		return ADPS;
	}

	public String getBASE() {
		return BASE;
	}

	public String getBBRHCJB() {
		return BBRHCJB;
	}

	public String getBBRHCJR() {
		return BBRHCJR;
	}

	public String getBBRHCJW() {
		return BBRHCJW;
	}

	public String getBBRHPJB() {
		return BBRHPJB;
	}

	public String getBBRHPJR() {
		return BBRHPJR;
	}

	public String getBBRHPJW() {
		return BBRHPJW;
	}

	@Override
	public LinkedHashMap<String, String> getCustomDetails() {
		LinkedHashMap<String,String> custom = super.getCustomDetails();

		// Every key and value of the last map is appended after the parent's details, so a key
		// equal to one already present replaces its value.
		LinkedHashMap<String, String> tiValues = getValues();
		if (tiValues != null) {
			custom.putAll(tiValues);
		}

		return custom;
	}

	public String getDEMAIN() {
		return DEMAIN;
	}

	public String getEJPHN() {
		return EJPHN;
	}

	public String getEJPHPM() {
		return EJPHPM;
	}

	public String getHCHC() {
		return HCHC;
	}

	public String getHCHP() {
		return HCHP;
	}

	public String getHHPHC() {
		return HHPHC;
	}

	public String getIINST() {
		return IINST;
	}

	public String getIINST1() {
		return IINST1;
	}

	public String getIINST2() {
		return IINST2;
	}

	public String getIINST3() {
		return IINST3;
	}

	public String getIMAX() {
		return IMAX;
	}

	public String getIMAX1() {
		return IMAX1;
	}

	public String getIMAX2() {
		return IMAX2;
	}

	public String getIMAX3() {
		return IMAX3;
	}

	public String getISOUSC() {
		return ISOUSC;
	}

	public String getMOTDETAT() {
		return MOTDETAT;
	}

	public int getMeter() {
		return meter;
	}

	public int getMeterMax() {
		return meterMax;
	}

	public int getMeterMin() {
		return meterMin;
	}

	public String getOPTARIF() {
		return OPTARIF;
	}

	public String getPEJP() {
		return PEJP;
	}

	public String getPAPP() {
		return PAPP;
	}

	public String getPPOT() {
		return PPOT;
	}

	public String getPTEC() {
		return PTEC;
	}

	@Override
	public String getValueOfUnit(Unit _unit) {
		// For intensity, a zero IINST with a non-zero IINST1 is read as three-phase and the phases
		// are summed: IINST "0", IINST1 "10", IINST2 "5" and IINST3 "7" give "22". Otherwise IINST
		// is returned as it is.
		if (_unit.getCode() == Unit.DATA_TYPE_INTENSITY) {
			if (getIINST() != null) {
				if (getIINST().equals("0") && getIINST1() != null && !getIINST1().equals("0")) {
					Integer sum = 0;
					try {
						sum += Integer.parseInt(getIINST1());
						sum += Integer.parseInt(getIINST3());
						sum += Integer.parseInt(getIINST2());
					} catch (Exception e) {
						AppLog.logError("DevTeleInfo", "Could not read triphase IINST values", e);
					}
					return String.valueOf(sum);
				} else {
					return String.valueOf(getIINST());
				}
			} else {
				return null;
			}
		} else {
			return super.getValueOfUnit(_unit);
		}
	}

	public LinkedHashMap<String, String> getValues() {
		return values;
	}

	public void setADCO(String aDCO) {
		ADCO = aDCO;
	}

	public void setADPS(String aDPS) {
		ADPS = aDPS;
	}

	public void setBASE(String bASE) {
		BASE = bASE;
	}

	public void setBBRHCJB(String bBRHCJB) {
		BBRHCJB = bBRHCJB;
	}

	public void setBBRHCJR(String bBRHCJR) {
		BBRHCJR = bBRHCJR;
	}

	public void setBBRHCJW(String bBRHCJW) {
		BBRHCJW = bBRHCJW;
	}

	public void setBBRHPJB(String bBRHPJB) {
		BBRHPJB = bBRHPJB;
	}

	public void setBBRHPJR(String bBRHPJR) {
		BBRHPJR = bBRHPJR;
	}

	public void setBBRHPJW(String bBRHPJW) {
		BBRHPJW = bBRHPJW;
	}

	public void setDEMAIN(String dEMAIN) {
		DEMAIN = dEMAIN;
	}

	public void setEJPHN(String eJPHN) {
		EJPHN = eJPHN;
	}

	public void setEJPHPM(String eJPHPM) {
		EJPHPM = eJPHPM;
	}

	public void setHCHC(String hCHC) {
		HCHC = hCHC;
	}

	public void setHCHP(String hCHP) {
		HCHP = hCHP;
	}

	public void setHHPHC(String hHPHC) {
		HHPHC = hHPHC;
	}

	public void setIINST(String iINST) {
		IINST = iINST;
	}

	public void setIINST1(String iINST1) {
		IINST1 = iINST1;
	}

	public void setIINST2(String iINST2) {
		IINST2 = iINST2;
	}

	public void setIINST3(String iINST3) {
		IINST3 = iINST3;
	}

	public void setIMAX(String iMAX) {
		IMAX = iMAX;
	}

	public void setIMAX1(String iMAX1) {
		IMAX1 = iMAX1;
	}

	public void setIMAX2(String iMAX2) {
		IMAX2 = iMAX2;
	}

	public void setIMAX3(String iMAX3) {
		IMAX3 = iMAX3;
	}

	public void setISOUSC(String iSOUSC) {
		ISOUSC = iSOUSC;
	}

	public void setMOTDETAT(String mOTDETAT) {
		MOTDETAT = mOTDETAT;
	}

	public void setMeter(int meter) {
		// Unlike the string setters, this one notifies observers itself when the value differs.
		if (meter != this.meter) {
			this.meter = meter;
			setChanged();
		}

		if (hasChanged()) {
			notifyObservers();
		}
	}

	public void setMeterMax(int meterMax) {
		this.meterMax = meterMax;
	}

	public void setMeterMin(int meterMin) {
		this.meterMin = meterMin;
	}

	@Override
	public void setMultiSensorStringValue(String _id, String _value) {
		if (_id == null) {
			return;
		}

		// The "valuecurrentfare" id is routed to PTEC; any other id is treated as a field suffix.
		if (_id.equals("valuecurrentfare")) {
			setPTEC(_value);
		} else {
			try {
				// The getter and setter are looked up on the runtime class; an id without both,
				// such as a lower-case one, throws, and the exception is only logged.
				Method method1 = this.getClass().getMethod("get" + _id);    // eg: getADCO()
				Method method2 = this.getClass().getMethod("set" + _id, String.class);  // eg: setADCO(String)
				if (method1 != null && method2 != null) {
					String curVal = (String) method1.invoke(this, (Object[]) null); // call getter
					// A null value or one equal to the current text changes nothing; this method
					// flags a change but does not call notifyObservers itself.
					if (_value != null && !_value.equals(curVal)) {
						method2.invoke(this, _value);   // call setter
						setChanged();
					}
				}
			} catch (Exception e) {
				AppLog.logError(TAG, "Error setting value " + _id, e);
			}
		}
	}

	@Override
	public void setMultiSensorValue(String _id, Double _value) {
		// The parent handles the id first, and the ids below also update this class's fields.
		super.setMultiSensorValue(_id, _value);

		if (_id.equals("valuemeter")) {
			// The meter is rounded to the nearest int, e.g. 1234.6 becomes 1235.
			setMeter(java.lang.Math.round(_value.floatValue()));
		}
		if (_id.equals("valuehccounter")) {
			// Counters are stored as the Double's text, e.g. 1500.0 becomes "1500.0".
			setHCHC(String.valueOf(_value));
		}
		if (_id.equals("valuehpcounter")) {
			setHCHP(String.valueOf(_value));
		}
	}

	public void setOPTARIF(String oPTARIF) {
		OPTARIF = oPTARIF;
	}

	public void setPEJP(String pEJP) {
		PEJP = pEJP;
	}

	public void setPAPP(String pAPP) {
		PAPP = pAPP;
		// PAPP is stored before parsing, so a non-numeric value keeps the new text while the power
		// values stay as they were.
		prevPower = curPower;
		curPower = Double.parseDouble(pAPP);
	}

	public void setPPOT(String pPOT) {
		PPOT = pPOT;
	}

	public void setPTEC(String pTEC) {
		PTEC = pTEC;
	}

	@Override
	public void setParam(String _param, String _value) {
		super.setParam(_param, _value);

		// Parent params are applied first; a non-integer minVal or maxVal is logged and leaves the
		// bound unchanged.
		if (_param != null && _value != null) {
			try {
				if (_param.equals("minVal")) {
					setMeterMin(Integer.parseInt(_value));
				} else if (_param.equals("maxVal")) {
					setMeterMax(Integer.parseInt(_value));
				}
			} catch (Exception e) {
				AppLog.logWarnWithError(TAG, "Error setting param", e);
			}
		}
	}

	public void setTeleinfoValues(LinkedHashMap<String, String> _values) {
		// The map is stored before the loop, so getCustomDetails shows every key even when no
		// matching setter exists.
		values = _values;
        Iterator<String> keyIterator = _values.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            try {
            	String curValue = _values.get(key);
                // Each key is handled on its own: a key without both a getter and a String setter,
                // such as "Meter", throws NoSuchMethodException, which is logged before the loop
                // moves on.
                Method method1 = this.getClass().getMethod("get" + key);    // eg: getADCO()
                Method method2 = this.getClass().getMethod("set" + key, String.class);  // eg: setADCO(String)
                if (method1 != null && method2 != null) {
                    String curVal = (String) method1.invoke(this, (Object[]) null); // call getter
                    if (curValue != null && !curValue.equals(curVal)) {
                    	// A setter that throws, such as setPAPP given non-numeric text, surfaces
                    	// as InvocationTargetException, so setChanged is skipped for that key.
                    	method2.invoke(this, curValue);   // call setter
                    	setChanged();
                    }
                }
            } catch (NoSuchMethodException e) {
                AppLog.logError("DevTeleInfo", "Issue with reflection", e);
            } catch (IllegalArgumentException e) {
                AppLog.logError("DevTeleInfo", "Issue with reflection", e);
            } catch (IllegalAccessException e) {
                AppLog.logError("DevTeleInfo", "Issue with reflection", e);
            } catch (InvocationTargetException e) {
                AppLog.logError("DevTeleInfo", "Issue with reflection", e);
            }
        }

		// Observers are notified once for the whole map, after all keys are applied.
		if (hasChanged()) {
			notifyObservers();
		}
	}

}
