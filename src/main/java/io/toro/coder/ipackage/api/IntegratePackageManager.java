package io.toro.coder.ipackage.api;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.integrate.core.ipackage.Package;

import java.io.InputStream;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The packages of the Integrate instances in the workspace. A package's version is the one its descriptor,
 * conf/package.xml in the package folder, declares: the version attribute or the version element of its root. An
 * OSGi service.
 */
public class IntegratePackageManager
{
	private static final String DESCRIPTOR = "conf/package.xml"; //$NON-NLS-1$
	private static final String VERSION = "version"; //$NON-NLS-1$

	/**
	 * @return the package of that name of the instance, if its folder is a package
	 */
	public Optional<Package> getPackage(String instanceName, String packageName)
	{
		// Null or empty names give empty before any workspace lookup.
		if (instanceName == null || packageName == null || instanceName.isEmpty() || packageName.isEmpty())
		{
			return Optional.empty();
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
		// A closed or missing project gives empty.
		if (!project.isAccessible())
		{
			return Optional.empty();
		}
		IFolder folder = project.getFolder(packageName);
		if (!CoderResourceUtil.isIntegratePackage(folder))
		{
			return Optional.empty();
		}
		// A package without a descriptor is still returned, with a null version.
		return Optional.of(new Package(packageName, readVersion(folder.getFile(DESCRIPTOR))));
	}

	private static String readVersion(IFile descriptor)
	{
		if (!descriptor.exists())
		{
			return null;
		}
		// true reads the contents even if the file is out of sync with the disk.
		try (InputStream input = descriptor.getContents(true))
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Secure processing and a refused DOCTYPE keep the parser from loading external
			// entities or expanding entity definitions. A parser without the feature throws, which
			// gives a null version below.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			Element root = factory.newDocumentBuilder().parse(input).getDocumentElement();
			// getAttribute returns "" when the attribute is missing, hence the isBlank check.
			String version = root.getAttribute(VERSION);
			if (version.isBlank())
			{
				NodeList children = root.getChildNodes();
				for (int i = 0; i < children.getLength(); i++)
				{
					// Namespace awareness is what makes getLocalName non-null here. Only direct
					// children are searched, and the last version element wins. For example,
					// <version> 1.2.0 </version> gives "1.2.0".
					if (children.item(i) instanceof Element child && VERSION.equals(child.getLocalName()))
					{
						version = child.getTextContent();
					}
				}
			}
			// A blank version, from either source, gives null.
			return version.isBlank() ? null : version.trim();
		}
		catch (Exception e)
		{
			// Unreadable descriptor: no version
			return null;
		}
	}
}
