/*
 * Maps resource names such as "R.string.app_code" to their integer ids by reflecting over the
 * nested classes of the package's R class. init must run before getRID; a name that is not in the
 * map yields null.
 */
package com.dorvotra.powerapp.sysservice;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class RService {
	private String mSpackage="";
	private Map<String,Integer> mMapID = new HashMap<String,Integer>();
	
	public RService()
	{
		
	}
	
	public void init(String spackage)
	{
		mSpackage = spackage;
	    try {
			Class<?> cls = Class.forName(mSpackage+".R");
			Class<?> [] clses = cls.getClasses();
			for(Class<?> classsub : clses)
			{
				Field[] field = classsub.getDeclaredFields();
				for(int j = 0; j < field.length; j++)
				{
					try
					{
						int i =field[j].getInt(cls);
						// Nested class names look like pkg.R$string, so the text after the $
						// produces keys such as R.string.app_code.
						this.mMapID.put("R." + classsub.getName().substring(classsub.getName().indexOf("$")+1) +"." +field[j].getName() , i);
					}catch(Exception ex)
					{
						//部分属性取不到值，null，整形转换异常，啥也不干
					}
				}
            }
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	    
	}
	
	public Integer getRID(String name)
	{
		return this.mMapID.get(name);
	}
}
