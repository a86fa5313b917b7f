/*
 * Builds service definitions from every META-INF/services/MServiceDefine.xml that the class loader
 * can find. It only does this when KServiceProviderLoader returns at least one name for the
 * "resource" type. Each service element becomes an MServiceDefineMeta, with its methods and their
 * params read by the helper methods. A service is kept only when its implementation class name
 * starts with one of those names. A file that fails to parse is logged and skipped, as is a single
 * service whose classes fail to load. Results from all files go into one map keyed by service
 * name.
 */
package kd.bos.mservice.define.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.JavaType;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 基于资源加载
 *
 */
public class MServiceResourceDefine implements MServiceDefineSPI {

	private static final Log LOGGER = LogFactory.getLog(MServiceResourceDefine.class);

	/** 目录 */
	private static final String SERVICES_DIRECTORY = "META-INF/services/";

	private static final String SERVICES_FILENAME = "MServiceDefine.xml";

	@Override
	public Map<String, MServiceDefineMeta> loadMetaDefine() {
		Map<String, MServiceDefineMeta> returnMap = new HashMap<>(2);
		Set<String> mserviceNames = KServiceProviderLoader.loadKservice(type(),this.getClass().getClassLoader());
		// With no registered names nothing could pass the prefix check, so the XML is not read at
		// all and an empty map is returned.
		if(CollectionUtils.isEmpty(mserviceNames)){
			return returnMap;
		}
		String xmlPath = SERVICES_DIRECTORY + SERVICES_FILENAME;
		try{
			InputStream inputStream = null;
			// getResources yields every match across all jars and directories, so each module can
			// add its own file. An IOException here ends the whole scan, and only the log entry
			// remains.
			Enumeration<URL> urls =this.getClass().getClassLoader().getResources(xmlPath);
			while(urls.hasMoreElements()){
				URL url = urls.nextElement();
				// openStream runs outside the inner try. If it throws, the outer catch ends the
				// loop and the remaining URLs are not read.
				inputStream = url.openStream();
				try{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
					// With doctype declarations disallowed, a file that contains a DOCTYPE makes
					// parse throw, so the whole file is logged and skipped.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(inputStream);
					// The first "services" element anywhere in the document is used. If there is
					// none, item(0) is null, the next line throws, and the file-level catch logs
					// it.
					Element root = (Element) doc.getElementsByTagName("services").item(0);
					NodeList nodeList = root.getElementsByTagName("service");
					for(int i = 0; i < nodeList.getLength(); i++){
						Element ele = (Element) nodeList.item(i);
						// The name is read before parsing so the error log below can still name a
						// service that fails.
						String serviceName = getSingleElementValue(ele, "name");
						try{
							MServiceDefineMeta mserviceDefineMeta = parseService(ele);
							// Example: the registered name "kd.bos.demo" accepts the impl class
							// "kd.bos.demo.DemoImpl". A service with no interfaceImplClass has a
							// null class name, which throws here and is logged.
							if(checkResourceMService(mserviceNames,mserviceDefineMeta.getServiceImplClass())){
								// A later service or file with the same service name overwrites
								// the earlier entry.
								returnMap.put(mserviceDefineMeta.getServiceName(), mserviceDefineMeta);
							}
						}catch(Exception ex){
							// Only the exception message is logged, not its stack trace.
							LOGGER.error("load service error,serviceName:{},errorMsg:{}", serviceName,ex.getMessage());
						}
					}
				}catch(Exception exception){
					LOGGER.error("load {} error,errMsg:{}", SERVICES_FILENAME, exception.getMessage());
				}finally{
					try{
						if(inputStream != null){
							inputStream.close();
						}
					}catch(Exception | Error ee){
						//ignore
					}
				}
			}
		}catch(IOException ioException){
			LOGGER.error("find resourceFile error,path:{},errMsg:{}", xmlPath, ioException.getMessage());
		}
		return returnMap;
	}

	/**
	 * mserviceNames 中的服务以startWith的方式和serviceImplClass对上
	 * @param mserviceNames
	 * @param className
	 * @return
	 */
	private static boolean checkResourceMService(Set<String> mserviceNames,String className){
		// Returns true at the first registered name that is a prefix of className, and false if
		// none matches.
		for(String tempMserviceName : mserviceNames){
			if(className.startsWith(tempMserviceName)){
				return true;
			}
		}
		return false;
	}

	private static MServiceDefineMeta parseService(Element ele){
		MServiceDefineMeta mserviceDefineMeta = new MServiceDefineMeta();
		String group = getSingleElementValue(ele, "group");
		String name = getSingleElementValue(ele, "name");
		mserviceDefineMeta.setServiceGroupAndName(group,name);

		String appIds = getSingleElementValue(ele, "appIds");
		if(appIds != null && appIds.length() > 0){
			// The split does no trimming: "a, b" gives "a" and " b".
			mserviceDefineMeta.setAppIds(appIds.split(","));
		}

		String interfaceImplName = getSingleElementValue(ele, "interfaceImplClass");
		mserviceDefineMeta.setServiceImplClass(interfaceImplName);
		String interfaceName = getSingleElementValue(ele, "interfaceClass");
		// When interfaceClass is absent, the implementation class also serves as the interface.
		mserviceDefineMeta.setServiceInterface(interfaceName != null ? interfaceName : interfaceImplName);
		// Both class names must be loadable. Otherwise loadClass throws a KDException, and the
		// caller drops this one service and logs it.
		loadClass(mserviceDefineMeta.getServiceInterface());
		loadClass(mserviceDefineMeta.getServiceImplClass());

		String transProtocolTypes = getSingleElementValue(ele, "transProtocolTypes");
		if(transProtocolTypes != null && transProtocolTypes.length() > 0 ){
			String[] transProtocolTypeArray = transProtocolTypes.split(",");
			for(String tempTransProtocolType : transProtocolTypeArray){
				mserviceDefineMeta.addTransProtocolTypes(tempTransProtocolType);
			}
		}
		String dataCodecs = getSingleElementValue(ele, "dataCodecs");
		if(dataCodecs != null && dataCodecs.length() > 0){
			String[] dataCodecArray = dataCodecs.split(",");
			for(String tempDataCodec : dataCodecArray){
				mserviceDefineMeta.addDataCodecs(tempDataCodec);
			}
		}

		mserviceDefineMeta.setServiceDesc(getSingleElementValue(ele,"desc"));

		// getElementsByTagName searches all descendants, so "methods" elements nested at any depth
		// under the service are included.
		parseMethods(ele.getElementsByTagName("methods"), mserviceDefineMeta);
		return mserviceDefineMeta;
	}

	/**
	 * 解析方法列表
	 *
	 * @param methodsNodeList
	 * @param mserviceDefineMeta
	 */
	private static void parseMethods(final NodeList methodsNodeList, MServiceDefineMeta mserviceDefineMeta) {
		for (int i = 0; i < methodsNodeList.getLength(); i++) {
			Element methodItemElement = (Element) methodsNodeList.item(i);
			NodeList methodNodeList = methodItemElement.getElementsByTagName("method");
			for (int j = 0; j < methodNodeList.getLength(); j++) {
				// The variable now holds each method element in turn. The outer "methods" element
				// is no longer needed once its method list has been taken.
				methodItemElement = (Element) methodNodeList.item(j);
				
				// Each value is the first match anywhere under the method element, so a tag of the
				// same name inside a param would be picked up if the method has none of its own.
				String methodName = getSingleElementValue(methodItemElement, "method-name");
				String methodPath = getSingleElementValue(methodItemElement, "method-path");
				String methodReturnType = getSingleElementValue(methodItemElement, "method-returnType");
				String methodDesc = getSingleElementValue(methodItemElement, "method-desc");
				
				MServiceDefineMeta.MethodDefine methodDefine = new MServiceDefineMeta.MethodDefine();
				methodDefine.setServiceMethodName(methodName);
				methodDefine.setServiceMethodPath(methodPath);
				methodDefine.setServiceMethodReturnObjectType(methodReturnType);
				methodDefine.setServiceMethodDesc(methodDesc);
				
				parseParams(methodItemElement.getElementsByTagName("params"), methodDefine);
				
				mserviceDefineMeta.addMethod(methodDefine);
			}
		}
	}

	/**
	 * 解析方法参数列表
	 *
	 * @param paramsNodeList
	 * @param methodDefine
	 */
	private static void parseParams(final NodeList paramsNodeList, MServiceDefineMeta.MethodDefine methodDefine) {
		for (int i = 0; i < paramsNodeList.getLength(); i++) {
			// Each "params" element builds its own list, and each list is passed to
			// setServiceMethodParams in turn.
			List<MServiceDefineMeta.ParamDefine> paramDefineList = new ArrayList<>(paramsNodeList.getLength());
			Element paramItemElement = (Element) paramsNodeList.item(i);
			NodeList paramNodeList = paramItemElement.getElementsByTagName("param");
			for (int j = 0; j < paramNodeList.getLength(); j++) {
				paramItemElement = (Element) paramNodeList.item(j);

				String paramName = getSingleElementValue(paramItemElement, "param-name");
				String paramType = getSingleElementValue(paramItemElement, "param-type");

				MServiceDefineMeta.ParamDefine paramDefine = new MServiceDefineMeta.ParamDefine();
				paramDefine.setName(paramName);
				// The param-type text is turned into a type by JavaType.getType, and may be null
				// when the element is missing or empty.
				paramDefine.withType(JavaType.getType(paramType));

				paramDefineList.add(paramDefine);
			}

			methodDefine.setServiceMethodParams(paramDefineList);
		}
	}

	/**
	 * 进行类加载
	 *
	 * @param classNameStr
	 */
	private static void loadClass(String classNameStr) {
		try {
			// A null or empty name is not loaded, so it passes without an error.
			if(StringUtils.isNotEmpty(classNameStr))
				Class.forName(classNameStr, false, MServiceResourceDefine.class.getClassLoader());
		} catch (Exception e) {
			// Any failure, such as a missing class or a failing loader, becomes the same
			// cannotLoadBeanClass error carrying the class name.
			throw new KDException(BosErrorCode.cannotLoadBeanClass, new Object[] {"Can't create class by " + classNameStr});
		}
	}

	/**
	 * 获得单个元素的值
	 *
	 * @param element
	 * @param nameStr
	 * @return
	 */
	private static String getSingleElementValue(final Element element, String nameStr) {
		NodeList nodes = element.getElementsByTagName(nameStr);
		// A missing element and an empty one such as <desc/> both give null.
		if (nodes.getLength() == 0 || nodes.item(0).getFirstChild() == null) {
			return null;
		}
		// Only the first child's value is returned. For <name>abc</name> that is "abc", and if the
		// first child is an element its value is null.
		return nodes.item(0).getFirstChild().getNodeValue();
	}

	@Override
	public String type() {
		// The same key is passed to KServiceProviderLoader.loadKservice to get the prefix names.
		return "resource";
	}

}
