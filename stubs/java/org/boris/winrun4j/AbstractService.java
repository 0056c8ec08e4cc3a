// Stand-in for WinRun4J's AbstractService: the Windows service launcher, served by no registry, calls serviceMain. Here main is the start.
package org.boris.winrun4j;

public abstract class AbstractService {

	public abstract int serviceMain(String[] args) throws ServiceException;
}
