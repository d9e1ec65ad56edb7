package io.toro.coder.gloop.ui.httpclient;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that turn a Gloop input model into HTTP client form fields, one per top-level
 * property.
 */
public abstract class GloopRequestUtil {

	public static final String MULTIPART_FILE_MODEL = "io.toro.integrate.http.MultipartFile";
	
	/**
	 * Class names checked against an object property's class name to decide whether it becomes a
	 * file field.
	 */
	public static final Set<String> FILE_TYPES = ImmutableSet.of(byte[].class.getName(),
			Clob.class.getName(), Blob.class.getName(), File.class.getName(),
			InputStream.class.getName(), Reader.class.getName(),
			"org.springframework.web.multipart.MultipartFile");

	private GloopRequestUtil() {
		// NOP
	}

	/**
	 * Byte arrays and MultipartFile models become file parts with an empty value. Objects of file
	 * types become file parts that keep their default value. Other properties become text fields
	 * holding their raw default.
	 */
	public static List<NameValuePair> getFormData(GloopModel inputModel) {
		List<NameValuePair> data = new ArrayList<>();
		for (GloopObject<?> property : inputModel.getGloopProperties()) {
			if (property instanceof GloopByteArray) {
				NameValuePair part =
						new NameValuePair(property.getName(), "", NameValuePair.PairType.FORM);
				part.setValueType(NameValuePair.ValueType.FILE);
				part.setDescription(property.getComments());
				data.add(part);
			} else if (property instanceof GloopModel) {
				GloopModel model = (GloopModel) property;
				// A model that references anything else adds no part at all.
				if (MULTIPART_FILE_MODEL.equals(model.getReference())) {
					NameValuePair part =
							new NameValuePair(property.getName(), "", NameValuePair.PairType.FORM);
					part.setValueType(NameValuePair.ValueType.FILE);
					part.setDescription(model.getComments());
					data.add(part);
				}
			} else if (property instanceof GloopObjectObject) {
				GloopObjectObject object = (GloopObjectObject) property;
				String objectClass = object.getObjectClassName();
				// Objects whose class is not in FILE_TYPES are left out of the form.
				if (FILE_TYPES.contains(objectClass)) {
					String value = GloopUtil.getRawDefaultValue(property);
					NameValuePair part =
							new NameValuePair(property.getName(), value, NameValuePair.PairType.FORM);
					part.setValueType(NameValuePair.ValueType.FILE);
					part.setDescription(object.getComments());
					data.add(part);
				}
			} else {
				String value = GloopUtil.getRawDefaultValue(property);
				NameValuePair part =
						new NameValuePair(property.getName(), value, NameValuePair.PairType.FORM);
				part.setDescription(property.getComments());
				data.add(part);
			}
		}
		return data;
	}

	/**
	 * URL-encoded bodies carry no file parts. Nested models are skipped, and every other property,
	 * byte arrays included, becomes a plain field with its raw default.
	 */
	public static List<NameValuePair> getFormUrlEncodedData(GloopModel inputModel) {
		List<NameValuePair> data = new ArrayList<>();
		for (GloopObject<?> property : inputModel.getGloopProperties()) {
			if (property instanceof GloopModel) {
				continue;
			}
			String value = GloopUtil.getRawDefaultValue(property);
			NameValuePair pair =
					new NameValuePair(property.getName(), value, NameValuePair.PairType.FORM);
			pair.setDescription(property.getComments());
			data.add(pair);
		}
		return data;
	}

}
