// Stand-in for the older-generation host's org.mule.config.spring.MissingParserProblemReporter: fails the parse on
// errors, logs warnings.
package org.mule.config.spring;

import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.beans.factory.parsing.Problem;
import org.springframework.beans.factory.parsing.ProblemReporter;

public class MissingParserProblemReporter implements ProblemReporter {
    public void fatal(Problem problem) { throw new BeanDefinitionParsingException(problem); }
    public void error(Problem problem) { throw new BeanDefinitionParsingException(problem); }
    public void warning(Problem problem) { LogFactory.getLog(MissingParserProblemReporter.class).warn(problem); }
}
