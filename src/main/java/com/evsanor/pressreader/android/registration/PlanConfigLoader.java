/*
 * Reads a raw XML resource and fills the caller's SparseArray with one RegistrationField per
 * "item" element. Each entry is keyed by the view id resolved from the element's layout_id
 * attribute. A resource id of zero does nothing. A failure while opening or parsing is logged and
 * swallowed, and any entries already put stay in the array.
 */
package com.evsanor.pressreader.android.registration;

import android.util.SparseArray;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PlanConfigLoader
{
	/**
	 * Entries are added to the caller's array and existing keys are overwritten rather than
	 * cleared first.
	 */
	public static void loadPlanConfig(SparseArray<RegistrationField> resultFieldConfigs, int resId)
	{
		if (resId == 0)
			return;
		try
		{
			InputStream inputStream = PressReaderApplication.instance.getResources().openRawResource(resId);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(inputStream);

			doc.getDocumentElement().normalize();

			NodeList nodes = doc.getElementsByTagName("item");

			int nodesCount = nodes.getLength();

			for (int i = 0; i < nodesCount; i++)
			{
				Element element = (Element)nodes.item(i);

				// The layout_id name is resolved as an "id" resource, so two items with the same
				// layout_id leave only the later one in the array.
				int id = ParseUtils.getResourceId("id", element.getAttribute("layout_id"));

				RegistrationField fieldConfig = new RegistrationField(element);
				resultFieldConfigs.put(id, fieldConfig);
			}
		}
		catch (Exception e)
		{
			AppLogger.instance.debug("RegistrationActivity", "no extra registration config");
			e.printStackTrace();
		}
	}
}
