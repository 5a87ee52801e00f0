/*
 * Reads enum constants by reflection. An iterator over the constants in declaration order feeds
 * two paths: copying each constant's name and its value field into CommonEnumVO entries, and a
 * reverse lookup from value to name. Every constant's class must declare a field named value, and
 * reflection failures are thrown to the caller.
 */
package com.quamemex.baymax.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EnumUtil {


    public static void enum2List(Class enumClass, List<CommonEnumVO> commonEnumVOList) throws Exception{
        Iterator it = getIteratorFromEnumClass(enumClass);

        while (it.hasNext()) {
            Object objOne = it.next();

            Field field = objOne.getClass().getDeclaredField("value");

            CommonEnumVO commonEnumVO = new CommonEnumVO();
            commonEnumVO.setName(objOne.toString());
            commonEnumVO.setValue(field.get(objOne));
            commonEnumVOList.add(commonEnumVO);
        }
    }


    public static Iterator getIteratorFromEnumClass(Class enumClass) throws Exception{

        Object[] objs = enumClass.getEnumConstants();
        // An empty enum makes this index fail, and a non-enum class yields null here, so the class
        // must be an enum with at least one constant.
        Object obj = objs[0];

        Method method = obj.getClass().getDeclaredMethod("values", new Class[] {});

        Object[] result = (Object[]) method.invoke(obj, new Object[] {});

        List list = Arrays.asList(result);
        return list.iterator();
    }


    public static String getNameFromValue(Class enumClass, Object value) throws Exception{
        Iterator it = getIteratorFromEnumClass(enumClass);

        String name = "" ;
        while (it.hasNext()) {
            Object objOne = it.next();

            Field field=objOne.getClass().getDeclaredField("value");

            if(field.get(objOne).equals(value)){
                name = objOne.toString();
                break ;
            }

        }

        return name;
    }



}
