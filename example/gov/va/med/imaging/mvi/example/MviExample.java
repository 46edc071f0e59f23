/*
 * Reuses one service for every ICN on the command line; a lookup failure is printed for that ICN
 * and the loop goes on, while a failure building the service ends the run.
 */
package gov.va.med.imaging.mvi.example;

import gov.va.med.imaging.datasource.exceptions.RegisterProtocolException;
import gov.va.med.imaging.mvi.exception.MVIConnectionException;
import gov.va.med.imaging.mvi.proxy.MviGetCorrespondingIDService;

/*
 * Example caller: with the configuration in the "vixconfig" folder, prints the EDIPIs and treating
 * sites of each ICN given on the command line, or the error that the lookup gave.
 */
public class MviExample 
{
	public static void main(String[] args) throws RegisterProtocolException
	{
		MviGetCorrespondingIDService service = new MviGetCorrespondingIDService();
		for (String icn : args)
		{
			try
			{
				System.out.println(icn + " EDIPI: " + service.getEdipi(icn));
				// Reached only when the EDIPI lookup succeeded, so a failing ICN prints one
				// "failed" line and no sites.
				System.out.println(icn + " treating sites: " + service.getTreatingSites(icn));
			}
			catch (MVIConnectionException e)
			{
				System.out.println(icn + " failed: " + e.getMessage());
			}
		}
	}
}
