package de.evrilin.genericy.service;

import org.springframework.stereotype.Service;

@Service
public class EnvironmentService {

    /**
     * Returns the value of the environment variable, or the default when it is not set.
     */
    public String getEnvVariable(String name, String defaultValue) {
        String value = System.getenv(name);
        return value != null ? value : defaultValue;
    }
}
