/*
 * Lets a log4j hierarchy create VizLogger instances, as TraceLogManager does for each caller name.
 */
package com.cysania.visualization.logger;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class VizLoggerFactory implements LoggerFactory
  {
      public Logger makeNewLoggerInstance(String name) 
      {          
          return new VizLogger(name);
      }
  }
