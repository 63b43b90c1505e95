package de.evrilin.genericy.service;

import org.springframework.stereotype.Service;

@Service
public class SqlStatementAnalyzerService {
}
